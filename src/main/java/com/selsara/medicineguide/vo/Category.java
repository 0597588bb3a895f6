/*
 * Id and name of a category; the boxed id may be null.
 */
package com.selsara.medicineguide.vo;

/**
 * 分类
 */
public class Category {
    private Long id;
    private String name;

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
