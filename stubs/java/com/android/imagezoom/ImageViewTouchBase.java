// Stand-in for ImageViewTouchBase of the ImageViewTouch library (repackaged as
// com.android.imagezoom): an ImageView that shows its bitmap through a matrix, made of a base
// matrix that fits the bitmap into the view and the user's zoom and pan on top of it.
package com.android.imagezoom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class ImageViewTouchBase extends ImageView {

    public enum DisplayType {
        // The bitmap is scaled up or down to fit the view; without it only large bitmaps shrink
        FIT_TO_SCREEN
    }

    public interface OnDrawableChangeListener {
        void onDrawableChanged(Drawable drawable);
    }

    private static final float DEFAULT_MAX_ZOOM = 3f;

    private final Matrix mBaseMatrix = new Matrix();
    private final Matrix mSuppMatrix = new Matrix();
    private final Matrix mDisplayMatrix = new Matrix();
    private DisplayType mDisplayType;
    private OnDrawableChangeListener mDrawableChangeListener;
    private float mMinZoom = 1f;
    private float mMaxZoom = DEFAULT_MAX_ZOOM;

    public ImageViewTouchBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
    }

    public void setDisplayType(DisplayType displayType) {
        mDisplayType = displayType;
        updateBaseMatrix();
    }

    public void setOnDrawableChangedListener(OnDrawableChangeListener listener) {
        mDrawableChangeListener = listener;
    }

    /**
     * Shows bitmap with the user matrix supplied (null for none). A zoom limit of -1 or less
     * takes the default: 1 for the least zoom, 3 for the most.
     */
    public void setImageBitmap(Bitmap bitmap, Matrix matrix, float minZoom, float maxZoom) {
        mMinZoom = minZoom > 0 ? minZoom : 1f;
        mMaxZoom = maxZoom > 0 ? maxZoom : DEFAULT_MAX_ZOOM;
        super.setImageBitmap(bitmap);
        if (matrix != null) {
            mSuppMatrix.set(matrix);
        } else {
            mSuppMatrix.reset();
        }
        updateBaseMatrix();
        if (mDrawableChangeListener != null) {
            mDrawableChangeListener.onDrawableChanged(getDrawable());
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateBaseMatrix();
    }

    /** The user's zoom, 1 when the bitmap shows at its fitted size. */
    protected float getScale() {
        float[] values = new float[9];
        mSuppMatrix.getValues(values);
        return values[Matrix.MSCALE_X];
    }

    /** Zooms to scale, kept within the zoom limits, around the view point (centerX, centerY). */
    protected void zoomTo(float scale, float centerX, float centerY) {
        float newScale = Math.max(mMinZoom, Math.min(scale, mMaxZoom));
        if (newScale == 1f) {
            // Exactly the fitted bitmap again, with no rounding left from the zooming
            mSuppMatrix.reset();
        } else {
            float delta = newScale / getScale();
            mSuppMatrix.postScale(delta, delta, centerX, centerY);
        }
        applyMatrix();
    }

    /** Moves the zoomed bitmap by (dx, dy), no further than its edges allow. */
    protected void panBy(float dx, float dy) {
        mSuppMatrix.postTranslate(dx, dy);
        applyMatrix();
    }

    private void updateBaseMatrix() {
        Drawable drawable = getDrawable();
        int viewWidth = getWidth();
        int viewHeight = getHeight();
        if (drawable == null || viewWidth == 0 || viewHeight == 0) {
            return;
        }
        int drawableWidth = drawable.getIntrinsicWidth();
        int drawableHeight = drawable.getIntrinsicHeight();
        float scale = Math.min((float) viewWidth / drawableWidth, (float) viewHeight / drawableHeight);
        if (mDisplayType != DisplayType.FIT_TO_SCREEN) {
            scale = Math.min(scale, 1f);
        }
        mBaseMatrix.setScale(scale, scale);
        mBaseMatrix.postTranslate((viewWidth - drawableWidth * scale) / 2, (viewHeight - drawableHeight * scale) / 2);
        applyMatrix();
    }

    // Keeps the bitmap centred where it is smaller than the view and its edges at the view's
    // edges where it is larger, then shows it
    private void applyMatrix() {
        Drawable drawable = getDrawable();
        if (drawable == null) {
            return;
        }
        mDisplayMatrix.set(mBaseMatrix);
        mDisplayMatrix.postConcat(mSuppMatrix);
        RectF rect = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        mDisplayMatrix.mapRect(rect);
        float dx = correction(rect.left, rect.right, getWidth());
        float dy = correction(rect.top, rect.bottom, getHeight());
        mSuppMatrix.postTranslate(dx, dy);
        mDisplayMatrix.postTranslate(dx, dy);
        setImageMatrix(mDisplayMatrix);
    }

    private static float correction(float start, float end, int viewSize) {
        if (end - start <= viewSize) {
            return (viewSize - (end - start)) / 2 - start;
        } else if (start > 0) {
            return -start;
        } else if (end < viewSize) {
            return viewSize - end;
        }
        return 0;
    }
}
