// Stand-in for Qiniu's Android SDK (the served one resolves hosts through fixed public DNS servers): an upload's outcome.
package com.qiniu.android.http;

public class ResponseInfo {
    public static final int CANCELLED = -2;

    public final int statusCode;
    public final String error;

    public ResponseInfo(int statusCode, String error) {
        this.statusCode = statusCode;
        this.error = error;
    }

    public boolean isOK() {
        return statusCode == 200 && error == null;
    }

    public boolean isCancelled() {
        return statusCode == CANCELLED;
    }
}
