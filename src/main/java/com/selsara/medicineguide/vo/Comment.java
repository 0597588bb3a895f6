/*
 * Holds a comment's user and content together with both an Article object and a separate article
 * id, each with a getter.
 */
package com.selsara.medicineguide.vo;

/**
 * 评论
 */
public class Comment {
    private User user;
    private String content;
    private Article article;
    private long articleId;

    public User getUser() {
        return user;
    }

    public String getContent() {
        return content;
    }

    public Article getArticle() {
        return article;
    }

    public long getArticleId() {
        return articleId;
    }
}
