/*
 * Loads user portraits at 160x160 into their own cache directory. Each decoded bitmap gets a
 * border through BitmapUtils before it is shown.
 */
package com.selsara.medicineguide.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.selsara.medicineguide.tool.QiniuImageInflater;
import com.selsara.medicineguide.utils.BitmapUtils;

import java.io.File;

public class UserPortraitInflater extends QiniuImageInflater {
    public UserPortraitInflater(Context context) {
        super(true, new File(context.getCacheDir(), "user_portrait"), 160, 160);
    }

    @Override
    protected Bitmap processBitmap(Bitmap bitmap) {
        // A null bitmap passes through unchanged instead of reaching the border step.
        return (bitmap != null) ? BitmapUtils.addBorder(bitmap, 2560.0f, 0.0f, Color.TRANSPARENT) : bitmap;
    }
}
