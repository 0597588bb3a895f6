// Stand-in for Weibo's Android SDK (the served one lacks these classes): a share's web page and text.
package com.sina.weibo.sdk.api;

public class WeiboMultiMessage {
    public WebpageObject mediaObject;
    public TextObject textObject;
}
