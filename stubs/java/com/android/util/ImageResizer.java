// Stand-in for the ImageResizer bitmap helper of Android's "DisplayingBitmaps" sample
// (com.android.util): works out the sample size that decodes an image near a requested size.
package com.android.util;

import android.graphics.BitmapFactory;

public class ImageResizer {

    /**
     * The largest power of two that keeps both sides of the decoded image at least the requested
     * size. options holds the image's size, read with inJustDecodeBounds.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int inSampleSize = 1;
        while (options.outWidth / (inSampleSize * 2) >= Math.max(reqWidth, 1)
                && options.outHeight / (inSampleSize * 2) >= Math.max(reqHeight, 1)) {
            inSampleSize *= 2;
        }
        return inSampleSize;
    }
}
