/*
 * Lets the user draw black finger strokes, either on a blank board or over an existing PNG, and
 * returns the drawing as a PNG when OK is tapped. onCreate chooses the mode from whether the
 * "WhiteboardURL" extra is present. It builds the layout in code: the board fills the height above
 * a bar of two equal-width buttons. BoardView keeps an off-screen bitmap into which each finished
 * stroke is drawn, and saveWhiteboard compresses that bitmap. The bitmap is created only in
 * onSizeChanged, so it exists only once the view has been laid out.
 */
package com.eltatia.common;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import org.apache.commons.io.FilenameUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * A whiteboard to draw on with a finger. A new board is started with "CurrentPath", the file it
 * will become; an existing one with "WhiteboardURL", its PNG, and "itemName". Save returns
 * RESULT_OK with "WhiteboardURL", the PNG drawn, and "WhiteboardNew".
 */
public class MINWhiteboardActivity extends ActionBarActivity {

    private final String TAG = this.getClass().getSimpleName();

    private BoardView boardView;
    /**
     * True when no "WhiteboardURL" extra was given. It is returned to the caller as
     * "WhiteboardNew".
     */
    private boolean bNewWhiteboard;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String whiteboardURL = getIntent().getStringExtra("WhiteboardURL");
        bNewWhiteboard = (whiteboardURL == null);
        if (bNewWhiteboard) {
            // The grid names a new board after its file, so the title does the same
            setTitle(FilenameUtils.getBaseName(getIntent().getStringExtra("CurrentPath")));
            boardView = new BoardView(this, null);
        } else {
            setTitle(getIntent().getStringExtra("itemName"));
            // BitmapFactory.decodeFile returns null for a file it cannot decode. The board then
            // starts blank but still counts as an existing one.
            boardView = new BoardView(this, BitmapFactory.decodeFile(whiteboardURL));
        }

        Button cancelButton = new Button(this);
        cancelButton.setText(android.R.string.cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishing without setResult leaves the result as RESULT_CANCELED.
                finish();
            }
        });
        Button saveButton = new Button(this);
        saveButton.setText(android.R.string.ok);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveWhiteboard();
            }
        });

        LinearLayout buttonBar = new LinearLayout(this);
        // Width 0 with weight 1 for each button, so Cancel and OK share the bar's width equally.
        buttonBar.addView(cancelButton, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        buttonBar.addView(saveButton, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        // Height 0 with weight 1, so the board takes all the height the button bar leaves.
        layout.addView(boardView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        layout.addView(buttonBar);
        setContentView(layout);
    }

    private void saveWhiteboard() {
        // The grid copies the result over the board's own file, so the drawing goes to a file of
        // its own first
        File resultFile = new File(getCacheDir(), "whiteboard.png");
        try {
            // A fixed file name, so each save overwrites the previous one in the cache directory.
            FileOutputStream outStream = new FileOutputStream(resultFile);
            // PNG is lossless, so the quality value of 100 has no effect on the output.
            boardView.bitmap.compress(Bitmap.CompressFormat.PNG, 100, outStream);
            outStream.close();
        } catch (IOException e) {
            // On a write failure the activity finishes without a result, so the caller sees a
            // cancel.
            Log.d(TAG, "Whiteboard not saved: " + e);
            finish();
            return;
        }
        Intent resultIntent = new Intent();
        resultIntent.putExtra("WhiteboardURL", resultFile.getAbsolutePath());
        resultIntent.putExtra("WhiteboardNew", bNewWhiteboard);
        setResult(RESULT_OK, resultIntent);
        finish();
    }

    /**
     * Draws the strokes of a finger onto a white bitmap the size of the view. An existing board is
     * painted in first, fitted to the view.
     */
    private static class BoardView extends View {
        /**
         * The existing board, or null for a new one. It is drawn only when the bitmap is created.
         */
        private final Bitmap background;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * The stroke still under the finger. onDraw draws it over the bitmap until the finger
         * lifts.
         */
        private final Path stroke = new Path();
        /**
         * Holds the background and all finished strokes; this is what saveWhiteboard writes out.
         */
        private Bitmap bitmap;
        private Canvas canvas;

        BoardView(Context context, Bitmap background) {
            super(context);
            this.background = background;
            paint.setColor(Color.BLACK);
            paint.setStyle(Paint.Style.STROKE);
            // 4 dp in pixels. For example, a density of 2 gives an 8-pixel line.
            paint.setStrokeWidth(4 * context.getResources().getDisplayMetrics().density);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            // Each size change replaces the bitmap and canvas. Strokes finished before it are not
            // carried over, and only the white fill and the background are drawn again.
            bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            canvas = new Canvas(bitmap);
            canvas.drawColor(Color.WHITE);
            if (background != null) {
                // Fits the whole background and keeps its aspect ratio. Example: a 1000×800 view
                // and a 500×500 image give scale min(2, 1.6) = 1.6, so the image is drawn 800×800
                // at left 100, top 0.
                float scale = Math.min((float) w / background.getWidth(), (float) h / background.getHeight());
                float left = (w - background.getWidth() * scale) / 2;
                float top = (h - background.getHeight() * scale) / 2;
                // The right and bottom edges mirror left and top, which centres the scaled image.
                canvas.drawBitmap(background, null, new RectF(left, top, w - left, h - top), null);
            }
        }

        @Override
        protected void onDraw(Canvas viewCanvas) {
            // The finished strokes first, then the live stroke on top of them.
            viewCanvas.drawBitmap(bitmap, 0, 0, null);
            viewCanvas.drawPath(stroke, paint);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // getAction includes the pointer index, so the events of a second finger do not match
            // these cases and fall to the default.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // moveTo starts a new sub-path, so the stroke does not join the previous touch
                    // point.
                    stroke.moveTo(event.getX(), event.getY());
                    break;
                case MotionEvent.ACTION_MOVE:
                    stroke.lineTo(event.getX(), event.getY());
                    break;
                case MotionEvent.ACTION_UP:
                    // The finished stroke becomes part of the board
                    stroke.lineTo(event.getX(), event.getY());
                    canvas.drawPath(stroke, paint);
                    // Reset after the stroke is drawn into the bitmap, so onDraw does not draw it
                    // twice.
                    stroke.reset();
                    break;
                default:
                    // The event is left unconsumed and no redraw is requested.
                    return false;
            }
            // Requests an onDraw so the growing stroke shows while the finger moves.
            invalidate();
            return true;
        }
    }
}
