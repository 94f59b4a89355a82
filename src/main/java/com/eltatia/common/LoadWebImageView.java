package com.eltatia.common;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;

/**
 * Downloads the image at the URL given to execute() and shows it in the ImageView. On failure the
 * view keeps what it shows.
 */
public class LoadWebImageView extends AsyncTask<String, Void, Bitmap> {

    private final String TAG = this.getClass().getSimpleName();
    protected ImageView mImageView;

    public LoadWebImageView(ImageView imageView) {
        this.mImageView = imageView;
    }

    @Override
    protected Bitmap doInBackground(String... params) {
        Bitmap bitmap = null;
        try {
            InputStream inputStream = new URL(params[0]).openStream();
            bitmap = BitmapFactory.decodeStream(inputStream);
            inputStream.close();
        } catch (Exception e) {
            Log.d(TAG, "Unable to load image " + params[0] + ": " + e.toString());
        }
        return bitmap;
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        super.onPostExecute(bitmap);

        if (bitmap != null) {
            mImageView.setImageBitmap(bitmap);
        }
    }
}
