// Stand-in for the ImageLoader of Android's "DisplayingBitmaps" sample (com.android.util): the
// image cache it keeps, in memory and in a folder on disk.
package com.android.util;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.app.FragmentActivity;
import android.util.LruCache;

import java.io.File;

public class ImageLoader {

    private final Context mContext;
    private LruCache<String, Bitmap> mMemoryCache;
    private File mDiskCacheDir;

    public ImageLoader(Context context) {
        mContext = context;
    }

    /**
     * The memory cache takes an eighth of the app's memory class. The disk cache is the folder
     * "image_cache" inside diskCacheDir, so clearing it leaves the other files there alone.
     */
    public void addImageCache(FragmentActivity activity, String diskCacheDir) {
        ActivityManager activityManager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        mMemoryCache = new LruCache<String, Bitmap>(activityManager.getMemoryClass() * 1024 * 1024 / 8) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return bitmap.getByteCount();
            }
        };
        mDiskCacheDir = new File(diskCacheDir, "image_cache");
        mDiskCacheDir.mkdirs();
    }

    public void clearCache() {
        mMemoryCache.evictAll();
        for (File file : mDiskCacheDir.listFiles()) {
            file.delete();
        }
    }
}
