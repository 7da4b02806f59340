package com.alvinor.bravenoutdoor.activities.social;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import com.alvinor.bravenoutdoor.utils.Application_holder;

/**
 * Plays the video whose id is in Application_holder.YOUTUBE_VIDEO_CODE, in a WebView showing the
 * video's embed page.
 */
public class YoutubeActivity extends Activity {
    /** Address of the embed page; the video id is appended. */
    public static String video_url = "https://www.youtube.com/embed/";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        // The embed page's player needs JavaScript.
        webView.getSettings().setJavaScriptEnabled(true);
        setContentView(webView);
        webView.loadUrl(video_url + Application_holder.YOUTUBE_VIDEO_CODE);
    }
}
