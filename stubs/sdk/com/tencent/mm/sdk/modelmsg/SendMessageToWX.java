// Stand-in for the old WeChat SDK com.tencent.mm.sdk (not on Maven Central): shares a message to a chat or the timeline.
package com.tencent.mm.sdk.modelmsg;

import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;

public final class SendMessageToWX {
    public static class Req extends BaseReq {
        public static final int WXSceneSession = 0;
        public static final int WXSceneTimeline = 1;

        public WXMediaMessage message;
        public int scene;

        @Override
        public void putExtras(Intent intent) {
            intent.putExtra("type", "message").putExtra("scene", scene)
                    .putExtra("title", message.title).putExtra("description", message.description)
                    .putExtra("thumbData", message.thumbData).putExtra("url", message.mediaObject.webpageUrl);
        }
    }
}
