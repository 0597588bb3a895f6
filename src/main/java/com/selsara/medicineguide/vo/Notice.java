/*
 * Notice with an id, title, content and creation time, each exposed only through a getter.
 */
package com.selsara.medicineguide.vo;

import java.util.Date;

/**
 * 通知
 */
public class Notice {
    private long id;
    private String title;
    private String content;
    private Date createTime;

    public long getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    /**
     * Returns the stored Date object itself, so a caller that changes it changes this notice too.
     */
    public Date getCreateTime() {
        return createTime;
    }
}
