/*
 * Holds one image name for an illustration, readable through its getter only.
 */
package com.selsara.medicineguide.vo;

/**
 * 文章插图
 */
public class Illustration {
    private String imageName;

    public String getImageName() {
        return imageName;
    }
}
