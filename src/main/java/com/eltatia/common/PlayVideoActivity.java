/*
 * Plays the file at the "path" extra in a VideoView centred at its content size on a black screen.
 * A MediaController attached to the view gives play, pause and seek controls. Playback is started
 * as soon as the view is set up.
 */
package com.eltatia.common;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.VideoView;

/**
 * Plays the video or audio file at the "path" extra, with playback controls, titled with the
 * "itemName" extra.
 */
public class PlayVideoActivity extends ActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getIntent().getStringExtra("itemName"));

        VideoView videoView = new VideoView(this);
        MediaController mediaController = new MediaController(this);
        // Anchored to the video view, so the control bar is placed relative to it.
        mediaController.setAnchorView(videoView);
        videoView.setMediaController(mediaController);
        videoView.setVideoPath(getIntent().getStringExtra("path"));

        FrameLayout layout = new FrameLayout(this);
        layout.setBackgroundColor(Color.BLACK);
        layout.addView(videoView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        setContentView(layout);
        // VideoView postpones the actual start until the media is prepared, so calling start right
        // after setVideoPath is enough.
        videoView.start();
    }
}
