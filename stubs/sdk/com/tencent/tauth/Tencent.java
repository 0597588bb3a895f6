// Stand-in for QQ's Android SDK (not served in a usable form): login and share start the QQ app
// ("com.tencent.mobileqq") for a result; onActivityResultData reads its answer: RESULT_OK with the
// JSON string extra "response" completes, extras "error_code"/"error_msg" fail, anything else cancels.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class Tencent {
    private static final int REQUEST_LOGIN = 11101;
    private static final int REQUEST_SHARE = 10103;
    // The listener handed to the call that started each request, for callers that pass none back.
    private static final Map<Integer, IUiListener> listeners = new HashMap<>();

    private final String appId;

    private Tencent(String appId) {
        this.appId = appId;
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent(appId);
    }

    public void login(Activity activity, String scope, IUiListener listener) {
        Bundle extras = new Bundle();
        extras.putString("scope", scope);
        start(activity, "com.tencent.mobileqq.action.LOGIN", extras, REQUEST_LOGIN, listener);
    }

    public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
        start(activity, "com.tencent.mobileqq.action.SHARE", params, REQUEST_SHARE, listener);
    }

    private void start(Activity activity, String action, Bundle extras, int requestCode, IUiListener listener) {
        listeners.put(requestCode, listener);
        Intent intent = new Intent(action).setPackage("com.tencent.mobileqq").putExtras(extras).putExtra("app_id", appId);
        activity.startActivityForResult(intent, requestCode);
    }

    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        if (requestCode != REQUEST_LOGIN && requestCode != REQUEST_SHARE) {
            return false;
        }
        IUiListener started = listeners.remove(requestCode);
        if (listener == null) {
            listener = started;
        }
        if (listener == null) {
            return false;
        }
        String response = data == null ? null : data.getStringExtra("response");
        if (data != null && data.hasExtra("error_code")) {
            listener.onError(new UiError(data.getIntExtra("error_code", -1), data.getStringExtra("error_msg")));
        } else if (resultCode != Activity.RESULT_OK || response == null) {
            listener.onCancel();
        } else {
            try {
                listener.onComplete(new JSONObject(response));
            } catch (JSONException e) {
                listener.onError(new UiError(-4, e.getMessage()));
            }
        }
        return true;
    }
}
