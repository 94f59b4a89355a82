package com.eltatia.common;

import android.view.View;

/**
 * Receives horizontal swipes. MINImageViewerActivity moves to the next photo on onLeftToRight and
 * to the previous one on onRightToLeft.
 */
public interface SwipeInterface {
    void onLeftToRight(View v);

    void onRightToLeft(View v);
}
