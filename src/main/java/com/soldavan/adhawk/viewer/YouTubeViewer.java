/*
 * Builds the embed URL from the "youtube_id" extra and loads it in a WebView, passing the
 * activity's pause and resume on to the view so that playback and page timers stop while the
 * screen is hidden. Unlike the other viewers it posts no affidavit.
 */
package com.soldavan.adhawk.viewer;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.soldavan.adhawk.R;

/**
 * Plays a YouTube video, given by its id, through YouTube's embed page in a WebView.
 */
public class YouTubeViewer extends ActionBarActivity {
    private static final String LOG_TAG = YouTubeViewer.class.getSimpleName();

    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_youtube_viewer);

        Bundle extras = getIntent().getExtras();
        // Without extras there is nothing to play.
        if (extras == null) {
            finish();
            return;
        }
        String youtubeId = extras.getString("youtube_id");

        webView = (WebView) findViewById(R.id.viewer_youtube);
        // The embed player needs JavaScript; the clients keep the page and its player in this view.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(new WebViewClient());
        // A null id ends the URL with the literal text "null".
        webView.loadUrl("https://www.youtube.com/embed/" + youtubeId);
    }

    @Override
    protected void onPause() {
        // Pauses the player while the screen is not shown.
        webView.onPause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The view resumes only after the activity itself has resumed, which mirrors the order in
        // onPause.
        webView.onResume();
    }
}
