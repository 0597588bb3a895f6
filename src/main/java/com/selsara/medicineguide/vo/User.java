/*
 * User profile: nickname, mobile, portrait and password can be read and set, point and
 * openAuthList can only be read, and verificationCode can only be set.
 */
package com.selsara.medicineguide.vo;

import java.util.List;

/**
 * 用户
 */
public class User {
    private String nickname;
    private String mobile;
    private String portrait;
    private int point;
    private List<OpenAuth> openAuthList;
    private String verificationCode;
    private String password;

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getPortrait() {
        return portrait;
    }

    public void setPortrait(String portrait) {
        this.portrait = portrait;
    }

    public int getPoint() {
        return point;
    }

    /**
     * Returns the stored list itself, which is null when no value was ever filled in.
     */
    public List<OpenAuth> getOpenAuthList() {
        return openAuthList;
    }

    public void setVerificationCode(String verificationCode) {
        this.verificationCode = verificationCode;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
