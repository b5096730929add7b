package com.jalbebex.lib.video;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.MediaController;
import android.widget.VideoView;

/**
 * Plays the stream that JalbebexVideo hands on in the extra play_url. The video cloud's own
 * player is not rebuilt: the app key and access token are kept for it and the URL plays in a
 * plain VideoView.
 */
public class PlayActivity extends Activity {

    protected String appKey;
    protected String accessToken;
    protected String playUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appKey = getIntent().getStringExtra("AppKey");
        accessToken = getIntent().getStringExtra("AccessToekn");
        playUrl = getIntent().getStringExtra("play_url");
        if (TextUtils.isEmpty(playUrl)) {
            finish();
            return;
        }
        VideoView videoView = new VideoView(this);
        videoView.setMediaController(new MediaController(this));
        setContentView(videoView);
        videoView.setVideoURI(Uri.parse(playUrl));
        videoView.start();
    }
}
