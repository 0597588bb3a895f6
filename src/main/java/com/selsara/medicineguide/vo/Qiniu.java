/*
 * Holds an upload token string, exposed only through getUptoken.
 */
package com.selsara.medicineguide.vo;

/**
 * 七牛上传凭证
 */
public class Qiniu {
    private String uptoken;

    public String getUptoken() {
        return uptoken;
    }
}
