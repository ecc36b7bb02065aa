/*
 * Keeps decoded bitmaps in one shared in-memory LRU cache keyed by string, sized to a fifth of the
 * app's large memory class. Each bitmap is held through a soft reference wrapped with its byte
 * count, so the garbage collector may reclaim it while the LRU still counts its original size.
 * Readers that find a reclaimed entry remove it on the spot, and inserts go through the same
 * lookup, so a reclaimed key can be filled again.
 */
package com.ts.gallery.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

import com.ts.gallery.App;

import java.lang.ref.SoftReference;

public class BitmapCache {

    /**
     * Created lazily by getInstance on first use and kept for the life of the process.
     */
    private static BitmapCache mInstance = null;
    private LruCache<String, SoftBitmap> mLruCache;

    public static BitmapCache getInstance() {
        if (mInstance == null) {
            mInstance = new BitmapCache();
        }
        return mInstance;
    }

    private BitmapCache() {
        ActivityManager manager = (ActivityManager) App.getAppContext().getSystemService(Context
                .ACTIVITY_SERVICE);
        int memClass = manager.getLargeMemoryClass();
        // Budget in bytes, e.g. a 512 MB class gives 536870912 / 5 = 107374182.
        int cacheSize = (memClass * 1024 * 1024) / 5;

        mLruCache = new LruCache<String, SoftBitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, SoftBitmap value) {
                // Uses the size recorded at insert time, so an entry still weighs its full byte
                // count after the collector has cleared its bitmap, until it is read or removed.
                return value.getSize();
            }
        };
    }

    /**
     * 图片缓存
     */
    public Bitmap getBitmapFromCache(String key) {
        SoftBitmap softBitmap = mLruCache.get(key);
        if (softBitmap == null) {
            return null;
        }

        Bitmap bitmap = softBitmap.get();
        // The soft reference was cleared, so drop the empty entry and report a miss.
        if (bitmap == null) {
            mLruCache.remove(key);
        }
        return bitmap;
    }

    public void addBitmapToCache(String key, Bitmap bitmap) {
        if (key != null && bitmap != null) {

            // 判断当前缓存中是否存在
            if (getBitmapFromCache(key) == null) {
                SoftBitmap softBitmap = new SoftBitmap(bitmap);
                mLruCache.put(key, softBitmap);
            }
        }
    }

    public void removeBitmapFromCache(String key) {
        if (key != null) {
            mLruCache.remove(key);
        }
    }

    public void clear() {
        mLruCache.evictAll();
    }

    private static class SoftBitmap {
        final SoftReference<Bitmap> mReference;
        final int mSize;

        public SoftBitmap(Bitmap bitmap) {
            mReference = new SoftReference<Bitmap>(bitmap);
            // Captured once; the cache weight never changes even if the bitmap is later reclaimed.
            mSize = bitmap == null ? 0 : bitmap.getByteCount();
        }

        public SoftReference<Bitmap> getReference() {
            return mReference;
        }

        public Bitmap get() {
            if (mReference != null) {
                return mReference.get();
            }
            return null;
        }

        public int getSize() {
            return mSize;
        }
    }
}
