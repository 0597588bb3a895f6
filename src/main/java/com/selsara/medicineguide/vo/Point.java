/*
 * Points record with a creation time, a type description and an int value, each read through a
 * getter.
 */
package com.selsara.medicineguide.vo;

import java.util.Date;

/**
 * 积分记录
 */
public class Point {
    private Date createTime;
    private String typeDesc;
    /**
     * A plain int, so it reads 0 when never filled.
     */
    private int value;

    public Date getCreateTime() {
        return createTime;
    }

    public String getTypeDesc() {
        return typeDesc;
    }

    public int getValue() {
        return value;
    }
}
