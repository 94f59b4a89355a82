// Stand-in for the Utils class of Android's "DisplayingBitmaps" sample (com.android.util):
// platform version checks.
package com.android.util;

import android.os.Build;

public class Utils {

    public static boolean hasHoneycomb() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }
}
