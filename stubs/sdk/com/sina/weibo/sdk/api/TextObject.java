// Stand-in for Weibo's Android SDK (the served one lacks these classes): the text of a share.
package com.sina.weibo.sdk.api;

public class TextObject {
    public String text;
}
