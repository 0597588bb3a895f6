// Stand-in for the old WeChat SDK com.tencent.mm.sdk (not on Maven Central): opens an official account's profile.
package com.tencent.mm.sdk.modelbiz;

import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;

public final class JumpToBizProfile {
    public static class Req extends BaseReq {
        public String toUserName;
        public String extMsg;
        public int profileType;

        @Override
        public void putExtras(Intent intent) {
            intent.putExtra("type", "biz_profile").putExtra("toUserName", toUserName)
                    .putExtra("extMsg", extMsg).putExtra("profileType", profileType);
        }
    }
}
