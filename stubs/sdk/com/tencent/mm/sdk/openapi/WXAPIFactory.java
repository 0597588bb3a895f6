// Stand-in for the old WeChat SDK com.tencent.mm.sdk (not on Maven Central): talks to WeChat (package "com.tencent.mm")
// through an Intent with action "com.tencent.mm.action.SDK" and extras appId, transaction and the request's own.
package com.tencent.mm.sdk.openapi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.tencent.mm.sdk.modelbase.BaseReq;

/**
 * checkSignature is ignored in this stub, while the WeChat SDK uses it to decide whether to check
 * the installed WeChat app's signature before it talks to it.
 */
public final class WXAPIFactory {
    public static IWXAPI createWXAPI(final Context context, final String appId, boolean checkSignature) {
        return new IWXAPI() {
            private String registeredId = appId;

            @Override
            public boolean registerApp(String id) {
                registeredId = id;
                return true;
            }

            @Override
            public boolean isWXAppInstalled() {
                try {
                    context.getPackageManager().getPackageInfo("com.tencent.mm", 0);
                    return true;
                } catch (PackageManager.NameNotFoundException e) {
                    return false;
                }
            }

            @Override
            public boolean sendReq(BaseReq req) {
                if (!isWXAppInstalled()) {
                    return false;
                }
                Intent intent = new Intent("com.tencent.mm.action.SDK").setPackage("com.tencent.mm")
                        .putExtra("appId", registeredId).putExtra("transaction", req.transaction);
                req.putExtras(intent);
                if (!(context instanceof Activity)) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                context.startActivity(intent);
                return true;
            }
        };
    }
}
