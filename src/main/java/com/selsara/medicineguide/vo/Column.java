/*
 * Column data with a local checked flag and a favorite flag. Neither constructor sets id, so it
 * stays null unless filled by deserialization; ColumnFragment.create maps such nulls to 0.
 */
package com.selsara.medicineguide.vo;

/**
 * 栏目
 */
public class Column {
    private Long id;
    private Long categoryId;
    private String name;
    private boolean checked;
    /**
     * Boxed, so it stays null until setFavorite is called or a value is parsed; checked, by
     * contrast, defaults to false.
     */
    private Boolean favorite;

    public Column(long categoryId, String name) {
        this.categoryId = categoryId;
        this.name = name;
    }

    public Column(String name) {
        this.name = name;
    }

    public Long getId() {
        return id;
    }

    public Long getCategoryId() {
        return categoryId;
    }

    public String getName() {
        return name;
    }

    public boolean getChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public Boolean isFavorite() {
        return favorite;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }
}
