/*
 * Decodes image files at a reduced size, using a first pass that reads only the dimensions to pick
 * a sample factor. Thumbnails are looked up in BitmapCache by file path and decoded and stored
 * only on a miss, while large images are decoded fresh on every call.
 */
package com.ts.gallery.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.ts.gallery.App;
import com.ts.gallery.R;
import com.ts.gallery.bean.PhotoItem;

/**
 * Description：图片相关工具类
 */

public class BitmapUtils {

    /**
     * 获取大图资源
     */
    public static Bitmap getBigBitmap(PhotoItem item) {
        // Not cached: every call decodes the file again.
        return decodeBitmap(item.getPath(), 1024, 600);
    }

    /**
     * 获取缩略图资源
     */
    public static Bitmap getPreviewBitmap(PhotoItem item) {
        String path = item.getPath();
        Bitmap bitmap = BitmapCache.getInstance().getBitmapFromCache(path);

        if (bitmap == null) {
            bitmap = decodeBitmap(path, App.getAppResources().getDimensionPixelSize(R.dimen
                    .photo_item_width), App.getAppResources().getDimensionPixelSize(R.dimen
                    .photo_item_height));
            // If decoding failed the bitmap is null, which the cache ignores, so the next call
            // tries the file again.
            BitmapCache.getInstance().addBitmapToCache(path, bitmap);
        }
        return bitmap;
    }

    private static Bitmap decodeBitmap(String path, int w, int h) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // Fills only outWidth and outHeight; no pixels are allocated on this pass.
        BitmapFactory.decodeFile(path, options);

        options.inSampleSize = getInSampleSize(options, w, h);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    private static int getInSampleSize(BitmapFactory.Options options,
                                      int targetWidth, int targetHeight) {
        int sampleSize = 1;

        if (options.outWidth > targetWidth || options.outHeight > targetHeight) {
            // Integer division, e.g. 4000x3000 against 1024x600 gives max(3, 5) = 5, while
            // 1500x700 gives max(1, 1) = 1, so no subsampling happens until a side is at least
            // twice its target.
            sampleSize = Math.max(options.outWidth / targetWidth, options.outHeight / targetHeight);
        }

        return sampleSize;
    }
}
