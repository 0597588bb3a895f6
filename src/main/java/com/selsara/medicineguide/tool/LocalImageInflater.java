/*
 * Loads images from files through BitmapUtils, scaled to the width the base class passes in. A
 * path is either used as given, with its file name as the cache key, or resolved against a base
 * folder, with the relative path as the key.
 */
package com.selsara.medicineguide.tool;

import android.graphics.Bitmap;
import android.util.Log;

import com.selsara.medicineguide.utils.BitmapUtils;
import com.selsara.medicineguide.widget.ImageView;

import java.io.File;

/**
 * 本地图片加载器
 * 
 */
public class LocalImageInflater extends ImageInflater {

	private final File mFolder;

	public LocalImageInflater() {
		this(null);
	}

	public LocalImageInflater(File folder) {
		this(false, folder);
	}

	public LocalImageInflater(boolean isMemoryCacheAvaliable, File folder) {
		this(isMemoryCacheAvaliable, true, folder);
	}

	public LocalImageInflater(boolean isMemoryCacheAvaliable,
			boolean adjustViewWidth, File folder) {
		super(isMemoryCacheAvaliable, adjustViewWidth);
		mFolder = folder;
	}

	public final void inflate(ImageView imageView, File imageFile) {
		// The key is the bare file name, so files with the same name in different folders share
		// one memory-cache entry.
		inflate(imageView, imageFile.getPath(), imageFile.getName());
	}

	@Override
	public void inflate(ImageView imageView, String imagePath) {
		if (mFolder == null) {
			inflate(imageView, imagePath, new File(imagePath).getName());
		} else {
			// e.g. folder "/data/img" and "a/b.png" give the path "/data/img/a/b.png" and the key
			// "a/b.png".
			inflate(imageView, new File(mFolder, imagePath).getPath(),
					imagePath);
		}
	}

	@Override
	protected final Bitmap getBitmap(String imagePath, String imageName,
			int imageWidth) {
		Log.i(TAG, "load " + imageName + " from " + imagePath
				+ ", image width " + imageWidth);
		return BitmapUtils.getBitmap(new File(imagePath), imageWidth);
	}
}
