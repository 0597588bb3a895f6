/*
 * Generic page of results: the page number, the items of type T and whether more pages follow,
 * each read through a getter.
 */
package com.selsara.medicineguide.vo;

import java.util.List;

/**
 * 分页数据，page 从 1 开始
 */
public class Page<T> {
    private int page;
    private List<T> content;
    private boolean hasMore;

    public int getPage() {
        return page;
    }

    public List<T> getContent() {
        return content;
    }

    public boolean hasMore() {
        return hasMore;
    }
}
