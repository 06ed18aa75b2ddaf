/*
 * Starts playback at once from the URL in the "video" extra and attaches Android's stock
 * controller to the VideoView. The affidavit call comes right after start() and does not wait for
 * the video to load or to actually begin playing.
 */
package com.soldavan.adhawk.viewer;

import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.widget.MediaController;
import android.widget.VideoView;

import com.soldavan.adhawk.R;

/**
 * Plays a video URL with media controls. When playback starts, an item with a registration key
 * is reported to the player API as shown (affidavit).
 */
public class VideoViewer extends ActionBarActivity {
    private static final String LOG_TAG = VideoViewer.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_viewer);

        Bundle extras = getIntent().getExtras();
        // Without extras there is nothing to play.
        if (extras == null) {
            finish();
            return;
        }
        String video = extras.getString("video");
        String videoId = extras.getString("video_id");
        String regKey = extras.getString("reg_key");

        VideoView videoView = (VideoView) findViewById(R.id.viewer_video);
        MediaController mediaController = new MediaController(this);
        mediaController.setAnchorView(videoView);
        videoView.setMediaController(mediaController);
        // Uri.parse does no validation, but a null "video" extra throws NullPointerException here.
        videoView.setVideoURI(Uri.parse(video));
        videoView.requestFocus();
        videoView.start();

        if (regKey != null) {
            // videoId must be a decimal integer string, because AffidavitPoster.post parses it.
            AffidavitPoster.post(this, regKey, videoId);
        }
    }
}
