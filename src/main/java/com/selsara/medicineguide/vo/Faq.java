/*
 * Question and answer text with getters only; nothing in the class sets either field.
 */
package com.selsara.medicineguide.vo;

/**
 * 常见问题
 */
public class Faq {
    private String question;
    private String answer;

    public String getQuestion() {
        return question;
    }

    public String getAnswer() {
        return answer;
    }
}
