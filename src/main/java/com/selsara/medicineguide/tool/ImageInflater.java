/*
 * Loads bitmaps into ImageViews on a thread pool, with an optional in-memory LRU cache keyed by
 * image name. inflate cancels any earlier task for the same view, then either shows a cached
 * bitmap at once or starts an ImageLoadTask. Subclasses supply getBitmap, which turns a path into
 * a bitmap, and the two-argument inflate, which splits one string into a path and a name. Each
 * view's content description holds the name it is waiting for. A finished task sets its bitmap
 * only when that still matches, so a reused view does not show an older image.
 */
package com.selsara.medicineguide.tool;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.support.v4.util.LruCache;
import android.util.Log;

import com.selsara.medicineguide.widget.ImageView;

import java.util.HashMap;

/**
 * 图片加载器
 * 
 */
public abstract class ImageInflater {

	protected static final String TAG = "ImageInflater";

	/** 内存缓存，没有则为空 */
	private final LruCache<String, Bitmap> mMemoryCache;

	/** 是否按ImageView的宽度加载图片 */
	private final boolean mAdjustViewWidth;

	/** ImageView与加载任务的映射 */
	private final HashMap<ImageView, AsyncTask<String, Void, Bitmap>> mLoadTaskMap;

	public ImageInflater() {
		this(false);
	}

	public ImageInflater(boolean isMemoryCacheAvaliable) {
		this(isMemoryCacheAvaliable, true);
	}

	public ImageInflater(boolean isMemoryCacheAvaliable,
			boolean isAdjustViewWidth) {
		if (isMemoryCacheAvaliable) {
			// 获取最大可用内存
			int maxMemory = (int) (Runtime.getRuntime().maxMemory() >> 3 >> 10);
			Log.i(TAG, "create memory cache of size " + (maxMemory >> 3)
					+ " KB");
			// 初始化内存缓存
			mMemoryCache = new LruCache<String, Bitmap>(maxMemory >> 3) {

				@Override
				protected int sizeOf(String key, Bitmap bitmap) {
					// Sizes are in the same units as the capacity: 4000 row bytes times 1000 rows
					// gives 4000000 >> 3 >> 10 = 488. A bitmap under 8192 bytes counts as 0.
					return bitmap.getRowBytes() * bitmap.getHeight() >> 3 >> 10;
				}
			};
		} else {
			mMemoryCache = null;
		}
		mAdjustViewWidth = isAdjustViewWidth;
		mLoadTaskMap = new HashMap<ImageView, AsyncTask<String, Void, Bitmap>>();
	}

	/** 异步加载图片的实现 */
	public final void inflate(ImageView imageView, String imagePath,
			String imageName) {
		// A view has at most one running task. A cancelled AsyncTask skips onPostExecute, so the
		// old task will neither remove the new map entry nor set its own bitmap.
		if (mLoadTaskMap.containsKey(imageView)) {
			// 如果ImageView在映射中存在，则取消该加载任务
			mLoadTaskMap.remove(imageView).cancel(true);
			imageView.setContentDescription(null);
		}
		// The cache is keyed by name, not by path, so two paths with the same name share one
		// cached bitmap.
		if (mMemoryCache != null && mMemoryCache.get(imageName) != null) {
			// 如果内存缓存不为空且图片引用存在，则从内存缓存中取出图片直接显示，不需要新开线程
			Log.i(TAG, "load " + imageName + " from memory cache");
			imageView.setImageBitmap(mMemoryCache.get(imageName));
		} else {
			// 新开线程，加载图片
			ImageLoadTask task = new ImageLoadTask(imageView, imageName);
			// executeOnExecutor runs loads in parallel on the shared pool instead of the default
			// serial executor. The returned task is the same object, stored so a later inflate or
			// cancel can stop it.
			mLoadTaskMap
					.put(imageView,
							task
									.executeOnExecutor(
											AsyncTask.THREAD_POOL_EXECUTOR,
											new String[] { imagePath }));
		}
	}

	/**
	 * 取消异步加载图片任务
	 * 
	 * @param imageView
	 *            ImageView实例
	 */
	public final void cancel(ImageView imageView) {
		if (mLoadTaskMap.containsKey(imageView)) {
			mLoadTaskMap.remove(imageView).cancel(true);
			// Clearing the description means no pending result for this view can match it.
			imageView.setContentDescription(null);
		}
	}

	/**
	 * 获取图片
	 * 
	 * @param imagePath
	 *            图片路径
	 * @param imageName
	 *            图片名
	 * @param imageWidth
	 *            图片宽度
	 * @return Bitmap 图片Bitmap
	 */
	protected abstract Bitmap getBitmap(String imagePath, String imageName,
			int imageWidth);

	/**
	 * 加载图片
	 * 
	 * @param imageView
	 *            ImageView实例
	 * @param imagePath
	 *            图片路径
	 */
	public abstract void inflate(ImageView imageView, String imagePath);

	private final class ImageLoadTask extends AsyncTask<String, Void, Bitmap> {

		private int width;
		private ImageView mImageView;
		private String mImageName;

		public ImageLoadTask(ImageView imageView, String imageName) {
			mImageView = imageView;
			mImageName = imageName;
			// Set in the constructor, on the calling thread, so the marker is in place before any
			// background work starts.
			imageView.setContentDescription(imageName);
		}

		@Override
		protected void onPreExecute() {
			mImageView.showLoading();
		}

		@Override
		protected Bitmap doInBackground(String... parameters) {
			Bitmap bitmap;
			if (parameters.length == 0) {
				bitmap = null;
			} else {
				String imagePath = parameters[0];
				int imageWidth = 0;
				// 等待ImageView完成布局以取得其宽度
				while (mAdjustViewWidth && !isCancelled() && imageWidth <= 0) {
					imageWidth = mImageView.getWidth();
				}
				bitmap = getBitmap(imagePath, mImageName, imageWidth);
				// Only non-null bitmaps are cached, so a failed load is tried again on the next
				// inflate.
				if (mMemoryCache != null && bitmap != null)
					mMemoryCache.put(mImageName, bitmap);
			}
			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			// 将该加载任务从映射中去除
			mLoadTaskMap.remove(mImageView);
			// 只有当ImageView的ContentDescription与本ImageName相同时才加载
			if (mImageName.equals(mImageView.getContentDescription())) {
				if (bitmap == null) {
					mImageView.showError();
				} else {
					mImageView.setImageBitmap(bitmap);
				}
			}
		}
	}
}
