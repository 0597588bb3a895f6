// Stand-in for QQ's Android SDK (not served in a usable form): the listener of a login or share.
package com.tencent.tauth;

public interface IUiListener {
    void onComplete(Object response);

    void onError(UiError error);

    void onCancel();
}
