/*
 * Request for one category id plus an ordered list of column ids; callers add the ids through
 * getColumnIds.
 */
package com.selsara.medicineguide.vo;

import java.util.ArrayList;
import java.util.List;

/**
 * 修改分类下关注的栏目，columnIds 的顺序即栏目的顺序
 */
public class UpdateFavoriteColumnReq {
    private long categoryId;
    /**
     * Set here, so an object built by the constructor returns an empty, mutable list rather than
     * null.
     */
    private List<Long> columnIds = new ArrayList<>();

    public UpdateFavoriteColumnReq(long categoryId) {
        this.categoryId = categoryId;
    }

    public List<Long> getColumnIds() {
        return columnIds;
    }
}
