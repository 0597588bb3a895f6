/*
 * Feedback text whose reply is itself a Feedback, so replies can nest; getters only.
 */
package com.selsara.medicineguide.vo;

/**
 * 意见反馈，reply 为客服的回复
 */
public class Feedback {
    private String content;
    private Feedback reply;

    public String getContent() {
        return content;
    }

    public Feedback getReply() {
        return reply;
    }
}
