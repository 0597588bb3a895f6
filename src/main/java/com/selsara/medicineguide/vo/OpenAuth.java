package com.selsara.medicineguide.vo;

/**
 * 用户绑定的开放授权，type：1 微信，2 QQ，3 新浪微博
 */
public class OpenAuth {
    private int type;

    public int getType() {
        return type;
    }
}
