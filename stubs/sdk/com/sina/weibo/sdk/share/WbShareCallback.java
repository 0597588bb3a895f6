// Stand-in for Weibo's Android SDK (the served one lacks these classes): the newer share listener.
package com.sina.weibo.sdk.share;

public interface WbShareCallback {
    void onWbShareSuccess();

    void onWbShareCancel();

    void onWbShareFail();
}
