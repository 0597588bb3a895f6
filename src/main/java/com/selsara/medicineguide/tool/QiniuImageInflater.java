/*
 * Builds URL patterns on QINIU_PATH and hands them to InternetImageInflater, so callers pass only
 * an image key. The constructor chains fill in defaults: no disk cache, no memory cache and,
 * unlike the base class, no waiting for the view's width. The last constructor of each group picks
 * the pattern: a raw suffix, a query with width only, or a query with width and height.
 */
package com.selsara.medicineguide.tool;

import com.selsara.medicineguide.Config;

import java.io.File;

/**
 * 七牛图片载入器
 * 
 */
public class QiniuImageInflater extends InternetImageInflater {

	public QiniuImageInflater() {
		// An empty suffix gives the plain URL QINIU_PATH + "/" + key.
		this("");
	}

	public QiniuImageInflater(String urlParameter) {
		this(null, urlParameter);
	}

	public QiniuImageInflater(File diskCacheFolder, String urlParameter) {
		this(false, diskCacheFolder, urlParameter);
	}

	public QiniuImageInflater(boolean isMemoryCacheAvaliable,
			File diskCacheFolder, String urlParameter) {
		this(isMemoryCacheAvaliable, false, diskCacheFolder, urlParameter);
	}

	public QiniuImageInflater(boolean isMemoryCacheAvaliable,
			boolean adjustViewWidth, File diskCacheFolder, String urlParameter) {
		// The suffix is added as it is after the key, so it must supply its own '?'. It also
		// passes through String.format, so a '%' in it is read as a format sign.
		super(isMemoryCacheAvaliable, adjustViewWidth, diskCacheFolder,
				Config.QINIU_PATH + "/%s" + urlParameter);
	}

	public QiniuImageInflater(int imageWidth) {
		this(null, imageWidth);
	}

	public QiniuImageInflater(File diskCacheFolder, int imageWidth) {
		this(false, diskCacheFolder, imageWidth);
	}

	public QiniuImageInflater(boolean isMemoryCacheAvaliable,
			File diskCacheFolder, int imageWidth) {
		this(isMemoryCacheAvaliable, false, diskCacheFolder, imageWidth);
	}

	public QiniuImageInflater(boolean isMemoryCacheAvaliable,
			boolean adjustViewWidth, File diskCacheFolder, int imageWidth) {
		// e.g. width 300 gives QINIU_PATH + "/key?imageView/1/w/300".
		super(isMemoryCacheAvaliable, adjustViewWidth, diskCacheFolder,
				Config.QINIU_PATH + "/%s?imageView/1/w/" + imageWidth);
	}

	public QiniuImageInflater(int imageWidth, int imageHeight) {
		this(null, imageWidth, imageHeight);
	}

	public QiniuImageInflater(File diskCacheFolder, int imageWidth,
			int imageHeight) {
		this(false, diskCacheFolder, imageWidth, imageHeight);
	}

	public QiniuImageInflater(boolean isMemoryCacheAvaliable,
			File diskCacheFolder, int imageWidth, int imageHeight) {
		this(isMemoryCacheAvaliable, false, diskCacheFolder, imageWidth,
				imageHeight);
	}

	public QiniuImageInflater(boolean isMemoryCacheAvaliable,
			boolean adjustViewWidth, File diskCacheFolder, int imageWidth,
			int imageHeight) {
		// e.g. 300 by 200 adds "/h/200" to the width-only form.
		super(isMemoryCacheAvaliable, adjustViewWidth, diskCacheFolder,
				Config.QINIU_PATH + "/%s?imageView/1/w/" + imageWidth + "/h/"
						+ imageHeight);
	}
}
