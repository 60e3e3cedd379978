/*
 * Plays a video from intent extras in a VideoView with standard playback controls. The extra_video
 * value picks the source: a leading slash means a file on the device, and anything else is
 * requested from the account's host with signed headers built fresh for this request. Playback is
 * started as soon as the source is set.
 */
package com.solnorel.longcube.activity;

import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import com.solnorel.longcube.BaseConstants;
import com.solnorel.longcube.LongCubeApplication;
import com.solnorel.longcube.R;
import com.solnorel.longcube.util.HashUtils;
import com.solnorel.longcube.util.LongCubeAccount;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Plays extra_video: a local path (starting with "/"), or else a PC fileid streamed from the
 * paired PC's /api/download with the same signed headers as AccountHttpGet.
 */
public class VideoActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video);
        setTitle(getIntent().getStringExtra("extra_name"));
        String video = getIntent().getStringExtra("extra_video");
        VideoView videoView = (VideoView) findViewById(R.id.videoView);
        videoView.setMediaController(new MediaController(this));
        // The test looks only at the first character, so a relative path such as "movies/a.mp4" is
        // sent to the host as a fileid.
        if (video.startsWith("/")) {
            videoView.setVideoURI(Uri.fromFile(new File(video)));
        } else {
            LongCubeAccount account = LongCubeApplication.getAccount();
            // One timestamp string feeds both X-TOKEN and X-TIMESTAMP, so the hashed value and the
            // sent value always match.
            String time = Long.toString(System.currentTimeMillis());
            Map<String, String> headers = new HashMap<>();
            headers.put("X-USER-ID", account.getUserID());
            headers.put("X-DEVICE-ID", account.getDeviceID());
            headers.put("X-API-VERSION", BaseConstants.API_VERSION);
            // The hash input is the stored token followed by the timestamp text, e.g. token "abc"
            // at time "42" hashes "abc42".
            headers.put("X-TOKEN", HashUtils.getSHA256(account.getToken() + time));
            headers.put("X-TIMESTAMP", time);
            // Uri.encode escapes the fileid, so characters such as & or spaces cannot split the
            // query string.
            videoView.setVideoURI(Uri.parse(account.getHost() + "/api/download?fileid=" + Uri.encode(video)), headers);
        }
        videoView.start();
    }
}
