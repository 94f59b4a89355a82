/*
 * Decodes image files into bitmaps or drawables scaled down toward a target size. The target is an
 * explicit size, the display size or the current market's cell size. Utils is a lazily created
 * shared instance, and init must be called with an activity before the display-size or drawable
 * methods, because they read the stored activity and resources.
 */
package com.eltatia.common;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.android.util.ImageResizer;
import com.android.util.RecyclingBitmapDrawable;

import java.io.File;

public class Utils {

    private Resources mResources;
    private Activity mActivity;

    private static Utils sharedInstance = null;

    public static Utils getSharedInstance() {
        if( sharedInstance == null) {
            sharedInstance = new Utils();
        }
        return sharedInstance;
    }

    public Utils() {

    }

    public void init(Activity activity) {
        mActivity = activity;
        mResources = activity.getResources();
    }

    /**
     * Decodes in two passes. The first only reads the dimensions into options, and ImageResizer
     * picks a sample size from them. The second decodes at that sample size as RGB_565, which uses
     * two bytes per pixel and has no alpha.
     */
    public Bitmap GetBitmapWithSize(File currentFile, int width, int height) {
        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(currentFile.getAbsolutePath(), options);

        // Calculate inSampleSize
        options.inSampleSize = ImageResizer.calculateInSampleSize(options, height, width);

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        return BitmapFactory.decodeFile(currentFile.getAbsolutePath(), options);
    }

    public Bitmap GetBitmapWithDefaultSize(File currentFile) {
        // Targets the full display dimensions, read through the activity stored by init.
        int width = mActivity.getWindowManager().getDefaultDisplay().getWidth();
        int height = mActivity.getWindowManager().getDefaultDisplay().getHeight();

        return GetBitmapWithSize(currentFile, width, height);
    }

    // Create a Drawable from the file, scaled down to the given size
    public Drawable GetDrawable(File currentFile, int width, int height) {
        Bitmap bitmap;
        Drawable drawable;

        // The same decode path as the bitmap methods, so the result has the same sampling and
        // RGB_565 format.
        bitmap = GetBitmapWithSize(currentFile, width, height);

        // On Honeycomb or newer use a plain BitmapDrawable,
        // otherwise a RecyclingBitmapDrawable
        if (com.android.util.Utils.hasHoneycomb()) {
            drawable = new BitmapDrawable(mResources, bitmap);
        }
        else {
            drawable = new RecyclingBitmapDrawable(mResources, bitmap);
        }

        return drawable;
    }

    // Create a Drawable sized to the current market's cell dimensions
    public Drawable GetDrawableWithDefaultSize(File currentFile) {
        // The cell size comes from the current market's visual elements, which must already be
        // loaded when this is called.
        int defaultWidth = MINAppConfiguration.getSharedInstance().currentMarketVisualElements.cellWidth;
        int defaultHeight = MINAppConfiguration.getSharedInstance().currentMarketVisualElements.cellHeight;
        return GetDrawable(currentFile, defaultWidth, defaultHeight);
    }
}
