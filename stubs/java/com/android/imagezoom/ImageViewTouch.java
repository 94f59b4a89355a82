// Stand-in for ImageViewTouch of the ImageViewTouch library (repackaged as com.android.imagezoom):
// pinch and double-tap zoom, scroll and fling to pan a zoomed bitmap, and listeners for a single
// tap, a double tap and a fling of the unzoomed bitmap.
package com.android.imagezoom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

public class ImageViewTouch extends ImageViewTouchBase {

    public interface OnImageViewTouchSingleTapListener {
        void onSingleTapConfirmed();
    }

    public interface OnImageViewTouchDoubleTapListener {
        void onDoubleTap();
    }

    public interface OnImageViewTouchFlingEventListener {
        void onFlingEvent(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY);
    }

    private static final float DOUBLE_TAP_ZOOM = 2f;
    // A fling pans the zoomed bitmap as far as it would travel in this many seconds
    private static final float FLING_SECONDS = 0.25f;

    private final ScaleGestureDetector mScaleDetector;
    private final GestureDetector mGestureDetector;
    private OnImageViewTouchSingleTapListener mSingleTapListener;
    private OnImageViewTouchDoubleTapListener mDoubleTapListener;
    private OnImageViewTouchFlingEventListener mFlingEventListener;

    public ImageViewTouch(Context context, AttributeSet attrs) {
        super(context, attrs);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoomTo(getScale() * detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (mSingleTapListener != null) {
                    mSingleTapListener.onSingleTapConfirmed();
                }
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // Zooms in on the tapped point, or back out when already zoomed
                zoomTo(getScale() > 1f ? 1f : DOUBLE_TAP_ZOOM, e.getX(), e.getY());
                if (mDoubleTapListener != null) {
                    mDoubleTapListener.onDoubleTap();
                }
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                panBy(-distanceX, -distanceY);
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // A zoomed bitmap is panned; otherwise the fling goes to the listener
                if (getScale() > 1f) {
                    panBy(velocityX * FLING_SECONDS, velocityY * FLING_SECONDS);
                } else if (mFlingEventListener != null) {
                    mFlingEventListener.onFlingEvent(e1, e2, velocityX, velocityY);
                }
                return true;
            }
        });
    }

    public void setSingleTapListener(OnImageViewTouchSingleTapListener listener) {
        mSingleTapListener = listener;
    }

    public void setDoubleTapListener(OnImageViewTouchDoubleTapListener listener) {
        mDoubleTapListener = listener;
    }

    public void setFlingEventListener(OnImageViewTouchFlingEventListener listener) {
        mFlingEventListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mScaleDetector.onTouchEvent(event);
        if (!mScaleDetector.isInProgress()) {
            mGestureDetector.onTouchEvent(event);
        }
        return true;
    }
}
