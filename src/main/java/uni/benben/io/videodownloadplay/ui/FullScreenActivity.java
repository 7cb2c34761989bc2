package uni.benben.io.videodownloadplay.ui;

import android.app.Activity;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

/** Plays, full screen (its theme), the local file whose path comes in the "M3U8_URL" extra. */
public class FullScreenActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        VideoView videoView = new VideoView(this);
        videoView.setMediaController(new MediaController(this));
        videoView.setVideoPath(getIntent().getStringExtra("M3U8_URL"));
        setContentView(videoView);
        videoView.start();
    }
}
