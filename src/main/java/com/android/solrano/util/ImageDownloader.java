/*
 * Loads pictures into ImageViews. A cache hit is set at once; a miss is fetched through HttpUtils
 * and decoded on one of two pooled worker threads, then cached and posted to the main thread. A
 * view's tag holds the URL it was last asked to show, and the tag decides whether a finished
 * download is still wanted. Failed downloads are not cached and leave the view untouched.
 */
package com.android.solrano.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 列表图片下载：在后台线程读取图片，读完后在主线程设置到ImageView上
 */
public class ImageDownloader {

	/**
	 * An LruCache without sizeOf counts entries, so this keeps at most 64 bitmaps whatever their
	 * size, shared by all instances.
	 */
	private static final LruCache<String, Bitmap> sCache = new LruCache<String, Bitmap>(64);

	private static final ExecutorService sExecutor = Executors.newFixedThreadPool(2);

	private final Handler mHandler = new Handler(Looper.getMainLooper());

	private final Context mContext;

	public ImageDownloader(Context context) {
		mContext = context;
	}

	/**
	 * Shows the picture at url in view. A recycled view keeps only the picture of the url it was
	 * bound to last.
	 */
	public void download(final String url, final ImageView view) {
		if (url == null || view == null) {
			return;
		}
		// Rebinding a view to another URL clears the old picture, so a recycled view shows nothing
		// rather than a stale image.
		if (view.getTag() != null && !url.equals(view.getTag())) {
			view.setImageDrawable(null);
		}
		view.setTag(url);
		Bitmap cached = sCache.get(url);
		if (cached != null) {
			view.setImageBitmap(cached);
			return;
		}
		sExecutor.execute(new Runnable() {
			public void run() {
				InputStream in = HttpUtils.getStreamFromURL(url);
				final Bitmap bitmap = in != null ? BitmapFactory.decodeStream(in) : null;
				if (bitmap == null) {
					return;
				}
				sCache.put(url, bitmap);
				mHandler.post(new Runnable() {
					public void run() {
						if (url.equals(view.getTag())) {
							view.setImageBitmap(bitmap);
						}
					}
				});
			}
		});
	}
}
