package com.selsara.medicineguide.widget;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;

/**
 * An ImageView that can keep a width:height ratio (height follows the measured width) and shows
 * plain looks while its image loads or when loading failed.
 */
public class ImageView extends android.widget.ImageView {
    private float widthRatio, heightRatio;

    public ImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ImageView(Context context, float widthRatio, float heightRatio) {
        super(context);
        this.widthRatio = widthRatio;
        this.heightRatio = heightRatio;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (widthRatio > 0 && heightRatio > 0) {
            int width = getMeasuredWidth();
            setMeasuredDimension(width, Math.round(width * heightRatio / widthRatio));
        }
    }

    public void showLoading() {
        setImageDrawable(new ColorDrawable(0xFFEEEEEE));
    }

    public void showError() {
        setImageDrawable(new ColorDrawable(0xFFBBBBBB));
    }
}
