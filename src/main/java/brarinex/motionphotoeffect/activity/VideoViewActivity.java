/*
 * Inflates the video_view layout, gives the VideoView standard play, pause and seek controls,
 * points it at the path from the launching intent and starts playback straight away.
 */
package brarinex.motionphotoeffect.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import brarinex.motionphotoeffect.R;

/**
 * Plays the video file whose path comes in the "videourl" extra.
 */
public class VideoViewActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.video_view);

        VideoView videoView = findViewById(R.id.videoView);
        videoView.setMediaController(new MediaController(this));
        videoView.setVideoPath(getIntent().getStringExtra("videourl"));
        // Called right after setVideoPath; the view begins playing once the video is prepared.
        videoView.start();
    }
}
