/*
 * Loads fixed-size thumbnails from QINIU_PATH without waiting for the view's width; e.g. 200 and
 * 100 add "?imageMogr2/thumbnail/200x100!" after the key.
 */
package com.selsara.medicineguide.tool;

import com.selsara.medicineguide.Config;

import java.io.File;

/**
 * 七牛缩略图载入器
 * 
 */
public class QiniuExtraImageInflater extends InternetImageInflater {

	public QiniuExtraImageInflater(boolean isMemoryCacheAvaliable,
			File diskCacheFolder, int imageWidth, int imageHeight) {
		super(isMemoryCacheAvaliable, false, diskCacheFolder, Config.QINIU_PATH
				+ "/%s?imageMogr2/thumbnail/" + imageWidth + "x" + imageHeight
				+ "!");
	}
}
