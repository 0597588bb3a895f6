/*
 * Loads images from URLs and can keep the downloaded files in a disk cache folder, which is
 * created if it is absent. Without a URL pattern, the argument is the full URL, and its last path
 * segment becomes the name used for cache keys and files. With a pattern, the argument is a key
 * put into the pattern, and the key itself is the name. getBitmap downloads and decodes new images
 * and passes them through the processBitmap hook. A changed result is saved back to disk, so later
 * loads read the processed file.
 */
package com.selsara.medicineguide.tool;

import android.graphics.Bitmap;
import android.util.Log;

import com.selsara.medicineguide.utils.BitmapUtils;
import com.selsara.medicineguide.widget.ImageView;

import java.io.File;

/**
 * 网络图片载入器
 * 
 */
public class InternetImageInflater extends ImageInflater {

	private final File mDiskCacheFolder;

	private final String mUrlPattern;

	public InternetImageInflater() {
		this(null, null);
	}

	public InternetImageInflater(File diskCacheFolder) {
		this(false, diskCacheFolder, null);
	}

	public InternetImageInflater(String urlPattern) {
		this(false, null, urlPattern);
	}

	public InternetImageInflater(File diskCacheFolder, String urlPattern) {
		this(false, diskCacheFolder, urlPattern);
	}

	public InternetImageInflater(boolean isMemoryCacheAvaliable,
			File diskCacheFolder, String urlPattern) {
		this(isMemoryCacheAvaliable, true, diskCacheFolder, urlPattern);
	}

	public InternetImageInflater(boolean isMemoryCacheAvaliable,
			boolean adjustViewWidth, File diskCacheFolder, String urlPattern) {
		super(isMemoryCacheAvaliable, adjustViewWidth);
		if (diskCacheFolder != null) {
			mDiskCacheFolder = diskCacheFolder;
			if (!mDiskCacheFolder.exists()) {
				mDiskCacheFolder.mkdirs();
			}
			Log.i(TAG, "disk cache at " + diskCacheFolder.getPath());
		} else {
			mDiskCacheFolder = null;
			Log.i(TAG, "disk cache is not available");
		}
		mUrlPattern = urlPattern;
	}

	@Override
	public void inflate(ImageView imageView, String imageUrl) {
		if (mUrlPattern == null) {
			// The name is the last path segment, before the query, which may hold '/' too
			int j = imageUrl.indexOf('?');
			int i = imageUrl.lastIndexOf('/', j >= 0 ? j : imageUrl.length());
			String imageName;
			if (i >= 0 && j >= 0) {
				imageName = imageUrl.substring(i + 1, j);
			} else if (i >= 0) {
				imageName = imageUrl.substring(i + 1);
			} else if (j >= 0) {
				imageName = imageUrl.substring(0, j);
			} else {
				imageName = imageUrl;
			}
			inflate(imageView, imageUrl, imageName);
		} else {
			// The argument fills the pattern's %s, e.g. key "x.jpg" with pattern base + "/%s"
			// gives base + "/x.jpg", while the key stays the name.
			inflate(imageView, String.format(mUrlPattern, imageUrl), imageUrl);
		}
	}

	@Override
	protected final Bitmap getBitmap(String imagePath, String imageName,
			int imageWidth) {
		Bitmap bitmap;
		// Without a disk cache, every load downloads again and imageWidth is not passed on.
		if (mDiskCacheFolder == null) {
			Log.i(TAG, "load " + imageName + " from internet");
			bitmap = processBitmap(BitmapUtils.downloadBitmap(imagePath));
		} else {
			File diskCacheFile = new File(mDiskCacheFolder, imageName);
			if (diskCacheFile.exists()) {
				Log.i(TAG, "load " + imageName + " from disk cache");
				// Files in the cache were already processed when saved, so processBitmap is not
				// applied again.
				bitmap = BitmapUtils.getBitmap(diskCacheFile, imageWidth);
			} else {
				Log.i(TAG, "load " + imageName + " from internet");
				BitmapUtils.downloadBitmap(imagePath, diskCacheFile);
				bitmap = BitmapUtils.getBitmap(diskCacheFile, imageWidth);
				Bitmap destBitmap = processBitmap(bitmap);
				// If processBitmap returns null, the unprocessed bitmap is kept.
				if (destBitmap != null && !destBitmap.equals(bitmap)) {
					// 如果图片经过处理返回的对象跟原对象不同，则表示图片经过了处理
					bitmap = destBitmap;
					BitmapUtils.saveBitmap(destBitmap, diskCacheFile);
					Log.i(TAG, imageName + " has been processed");
				}
			}
			// Deleting the file after a failed decode makes the next load download again instead
			// of reading the bad file.
			if (bitmap == null) {
				// 如果图片为空，则删除缓存文件
				diskCacheFile.delete();
			}
		}
		return bitmap;
	}

	/**
	 * Hook for subclasses: returning a new Bitmap marks the image as changed, and returning the
	 * argument leaves it as it is.
	 */
	protected Bitmap processBitmap(Bitmap srcBitmap) {
		return srcBitmap;
	}
}
