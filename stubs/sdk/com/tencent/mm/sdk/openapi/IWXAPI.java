// Stand-in for the old WeChat SDK com.tencent.mm.sdk (not on Maven Central): the app's handle on WeChat.
package com.tencent.mm.sdk.openapi;

import com.tencent.mm.sdk.modelbase.BaseReq;

public interface IWXAPI {
    boolean registerApp(String appId);

    boolean isWXAppInstalled();

    /** Starts WeChat with the request; false when WeChat is not installed. */
    boolean sendReq(BaseReq req);
}
