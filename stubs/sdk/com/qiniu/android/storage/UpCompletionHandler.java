// Stand-in for Qiniu's Android SDK (the served one resolves hosts through fixed public DNS servers): receives an upload's outcome on the main thread.
package com.qiniu.android.storage;

import com.qiniu.android.http.ResponseInfo;

import org.json.JSONObject;

public interface UpCompletionHandler {
    void complete(String key, ResponseInfo info, JSONObject response);
}
