/*
 * Article data read through getters; only collected can also be changed.
 */
package com.selsara.medicineguide.vo;

import java.util.Date;
import java.util.List;

/**
 * 文章
 */
public class Article {
    private long id;
    private String title;
    /**
     * Boxed, so null means the value was absent rather than 0.
     */
    private Integer pointIncrease;
    /**
     * Boxed, so null, for example when the field was absent from the JSON, stays distinct from
     * false.
     */
    private Boolean collected;
    /** 插图模式：1 预览图，2 封面，3 多图 */
    private int illustrationModel;
    private List<Illustration> illustrationList;
    private int mediaType;
    private int viewNumber;
    private int praiseNumber;
    private int commentNumber;
    private String cover;
    private String media;
    private String[] images;
    /**
     * When parsed through JsonUtils, this is filled from epoch milliseconds by its Date adapter.
     */
    private Date createTime;

    public long getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public Integer getPointIncrease() {
        return pointIncrease;
    }

    public Boolean getCollected() {
        return collected;
    }

    public void setCollected(Boolean collected) {
        this.collected = collected;
    }

    public int getIllustrationModel() {
        return illustrationModel;
    }

    public List<Illustration> getIllustrationList() {
        return illustrationList;
    }

    public int getMediaType() {
        return mediaType;
    }

    public int getViewNumber() {
        return viewNumber;
    }

    public int getPraiseNumber() {
        return praiseNumber;
    }

    public int getCommentNumber() {
        return commentNumber;
    }

    public String getCover() {
        return cover;
    }

    public String getMedia() {
        return media;
    }

    /**
     * Returns the array itself, so changes made by the caller show up in this object.
     */
    public String[] getImages() {
        return images;
    }

    public Date getCreateTime() {
        return createTime;
    }
}
