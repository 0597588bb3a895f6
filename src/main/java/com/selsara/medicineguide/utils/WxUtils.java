/*
 * Encodes a bitmap as PNG bytes, optionally recycling it afterwards.
 */
package com.selsara.medicineguide.utils;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

/**
 * 微信分享工具类
 * 
 */
public class WxUtils {

	/** 将图片压缩为PNG字节数组，用作分享缩略图 */
	public static byte[] bmpToByteArray(Bitmap bitmap, boolean recycle) {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
		// Recycling happens only after compress has written the pixels out; the bitmap is unusable
		// afterwards.
		if (recycle) {
			bitmap.recycle();
		}
		return output.toByteArray();
	}
}
