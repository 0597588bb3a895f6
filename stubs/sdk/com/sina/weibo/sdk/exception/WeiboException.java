// Stand-in for Weibo's Android SDK (the served one lacks these classes): an authorization error.
package com.sina.weibo.sdk.exception;

public class WeiboException extends RuntimeException {
    public WeiboException(String message) {
        super(message);
    }
}
