/*
 * Holds process-wide shared state: one lazily built TCWeiXin, an LRU bitmap cache keyed by string,
 * and the executor that the framework's AsyncTasks run on.
 */
package com.tc;

import android.app.Application;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.LruCache;

import java.util.concurrent.Executor;

/**
 * Base application: the shared background executor, the bitmap cache and the WeChat helper.
 */
public class TCApplication extends Application {
	public static final Executor TC_ASYNCTASK_THREAD_POOL_EXECUTOR = AsyncTask.THREAD_POOL_EXECUTOR;

	/**
	 * Capacity in bytes is one eighth of the heap limit, capped at int range. sizeOf counts each
	 * bitmap's bytes, so once their total passes the limit the least recently used bitmaps are
	 * evicted.
	 */
	private final LruCache<String, Bitmap> bitmapCache = new LruCache<String, Bitmap>((int) Math.min(Runtime.getRuntime().maxMemory() / 8, Integer.MAX_VALUE)) {
		@Override
		protected int sizeOf(String key, Bitmap value) {
			return value.getByteCount();
		}
	};
	private TCWeiXin tcWeiXin;

	public TCWeiXin getTCWeiXin() {
		if (tcWeiXin == null) {
			tcWeiXin = new TCWeiXin();
		}
		return tcWeiXin;
	}

	public Bitmap getTCBitmap(String key) {
		return bitmapCache.get(key);
	}

	public void putTCBitmap(String key, Bitmap bitmap) {
		bitmapCache.put(key, bitmap);
	}
}
