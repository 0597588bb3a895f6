// Stand-in for the old WeChat SDK com.tencent.mm.sdk (not on Maven Central): a request sent to WeChat.
package com.tencent.mm.sdk.modelbase;

import android.content.Intent;

public abstract class BaseReq {
    public String transaction;

    /** Puts the request's type ("type") and data as extras of the Intent that starts WeChat. */
    public abstract void putExtras(Intent intent);
}
