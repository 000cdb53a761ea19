/*
 * Volley image cache held in an LruCache keyed by URL; sizeOf returns each bitmap's byte count, so
 * maxSize is a budget in bytes and the least recently used bitmaps are evicted once it is
 * exceeded.
 */
package com.fendatra.softnetplus.com;

import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.toolbox.ImageLoader.ImageCache;

/**
 * Memory cache of the images, sized in bytes
 */
public class BitmapLruImageCache extends LruCache<String, Bitmap> implements
		ImageCache {

	public BitmapLruImageCache(int maxSize) {
		super(maxSize);
	}

	@Override
	protected int sizeOf(String key, Bitmap value) {
		return value.getByteCount();
	}

	public Bitmap getBitmap(String url) {
		return get(url);
	}

	public void putBitmap(String url, Bitmap bitmap) {
		put(url, bitmap);
	}
}
