// Stand-in for the RecyclingBitmapDrawable of Android's "DisplayingBitmaps" sample
// (com.android.util): a BitmapDrawable for the releases before Honeycomb.
package com.android.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

public class RecyclingBitmapDrawable extends BitmapDrawable {

    public RecyclingBitmapDrawable(Resources res, Bitmap bitmap) {
        super(res, bitmap);
    }
}
