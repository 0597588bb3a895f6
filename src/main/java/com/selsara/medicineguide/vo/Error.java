/*
 * Holds a numeric code and a message; the constructor sets both, and nothing in the class changes
 * them afterward.
 */
package com.selsara.medicineguide.vo;

/**
 * 服务器返回的错误信息
 */
public class Error {
    private int code;
    private String message;

    public Error(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
