// Stand-in for DecodeUtils of the ImageViewTouch library (repackaged as
// com.android.imagezoom.utils): decodes a bitmap from a file path or content Uri.
package com.android.imagezoom.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class DecodeUtils {

    private static final String TAG = DecodeUtils.class.getSimpleName();

    /**
     * Decodes uri, sampled down by powers of two while both sides stay at least maxW x maxH; a
     * size of -1 decodes at full size. A Uri without a scheme is a file path. Null on failure.
     */
    public static Bitmap decode(Context context, Uri uri, int maxW, int maxH) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        decode(context, uri, options);
        options.inSampleSize = 1;
        if (maxW > 0 && maxH > 0) {
            while (options.outWidth / (options.inSampleSize * 2) >= maxW
                    && options.outHeight / (options.inSampleSize * 2) >= maxH) {
                options.inSampleSize *= 2;
            }
        }
        options.inJustDecodeBounds = false;
        return decode(context, uri, options);
    }

    private static Bitmap decode(Context context, Uri uri, BitmapFactory.Options options) {
        try (InputStream stream = uri.getScheme() == null
                ? new FileInputStream(uri.getPath())
                : context.getContentResolver().openInputStream(uri)) {
            return BitmapFactory.decodeStream(stream, null, options);
        } catch (IOException e) {
            Log.d(TAG, "Cannot decode " + uri + ": " + e);
            return null;
        }
    }
}
