// Stand-in for the old WeChat SDK com.tencent.mm.sdk (not on Maven Central): asks WeChat to authorize the app.
package com.tencent.mm.sdk.modelmsg;

import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;

public final class SendAuth {
    public static class Req extends BaseReq {
        public String scope;
        public String state;

        @Override
        public void putExtras(Intent intent) {
            intent.putExtra("type", "auth").putExtra("scope", scope).putExtra("state", state);
        }
    }
}
