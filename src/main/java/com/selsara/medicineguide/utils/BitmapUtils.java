/*
 * Downloads, decodes, scales, saves and rounds bitmaps. Downloading and saving catch exceptions
 * and report failure as null or false instead of throwing.
 */
package com.selsara.medicineguide.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

import com.selsara.medicineguide.util.AndroidUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 图片工具类
 * 
 */
public class BitmapUtils {

	/** 下载图片，失败时返回空 */
	public static Bitmap downloadBitmap(String url) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url)
					.openConnection();
			try {
				// Nothing checks the response code; an error status makes getInputStream throw,
				// and the catch turns that into null.
				InputStream input = conn.getInputStream();
				// decodeStream itself returns null for data that is not an image.
				return BitmapFactory.decodeStream(input);
			} finally {
				conn.disconnect();
			}
		} catch (Exception e) {
			return null;
		}
	}

	/** 下载图片到文件 */
	public static boolean downloadBitmap(String url, File file) {
		// Delegates to AndroidUtil.downloadFile, so the bytes are never decoded or checked as an
		// image.
		return AndroidUtil.downloadFile(url, file);
	}

	/** 读取图片文件并缩放到指定宽度，宽度为0时保持原始大小 */
	public static Bitmap getBitmap(File file, int width) {
		// decodeFile returns null for a missing or undecodable file, and that null is passed
		// straight back.
		Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
		if (bitmap == null || width <= 0 || bitmap.getWidth() == width) {
			return bitmap;
		}
		// Keeps the aspect ratio with integer math and at least 1 pixel of height. For example,
		// 400x300 scaled to width 200 gives 300*200/400 = 150, and 1000x1 scaled to width 100
		// gives 0, which is raised to 1.
		int height = Math.max(1, bitmap.getHeight() * width / bitmap.getWidth());
		return Bitmap.createScaledBitmap(bitmap, width, height, true);
	}

	/** 将图片保存为PNG文件 */
	public static boolean saveBitmap(Bitmap bitmap, File file) {
		try {
			// Overwrites any existing file, and the stream is closed even when compress throws.
			FileOutputStream output = new FileOutputStream(file);
			try {
				// The quality value 100 is ignored, because PNG is lossless.
				return bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
			} finally {
				output.close();
			}
		} catch (Exception e) {
			return false;
		}
	}

	/** 生成圆角图片，边框宽度大于0时描边；圆角半径不超过短边的一半 */
	public static Bitmap addBorder(Bitmap bitmap, float cornerRadius,
			float borderWidth, int borderColor) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		// Clamped so a corner never exceeds a half-circle; 100x60 with radius 50 uses 30.
		float radius = Math.min(cornerRadius, Math.min(width, height) / 2f);
		Bitmap output = Bitmap.createBitmap(width, height,
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		// The shader paints the source pixels inside the rounded shape, leaving the corners
		// transparent in the ARGB_8888 output.
		paint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP,
				Shader.TileMode.CLAMP));
		RectF rect = new RectF(0, 0, width, height);
		canvas.drawRoundRect(rect, radius, radius, paint);
		if (borderWidth > 0) {
			Paint border = new Paint(Paint.ANTI_ALIAS_FLAG);
			border.setStyle(Paint.Style.STROKE);
			border.setStrokeWidth(borderWidth);
			border.setColor(borderColor);
			// A stroke is centred on its path, so insetting by half its width keeps the whole
			// border inside the bitmap.
			rect.inset(borderWidth / 2, borderWidth / 2);
			canvas.drawRoundRect(rect, radius, radius, border);
		}
		return output;
	}
}
