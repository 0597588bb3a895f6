/*
 * Pairs a platform with an open id; the constructor leaves the Long id unset, so getId returns
 * null until something else fills it.
 */
package com.selsara.medicineguide.vo;

/**
 * 开放授权（QQ、微信、微博）
 */
public class OpenAuthorization {
    private Long id;
    private Platform platform;
    private String openId;

    public OpenAuthorization(Platform platform, String openId) {
        this.platform = platform;
        this.openId = openId;
    }

    public Long getId() {
        return id;
    }

    public Platform getPlatform() {
        return platform;
    }

    public enum Platform {
        QQ, WECHAT, WEIBO
    }
}
