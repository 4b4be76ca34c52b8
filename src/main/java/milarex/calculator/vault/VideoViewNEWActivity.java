/*
 * Plays a video file full window: it builds a VideoView in code, attaches a MediaController, and
 * starts playback of the path from the intent at once.
 */
package milarex.calculator.vault;

import android.app.Activity;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

/**
 * Plays a vault video ("videoPath") with playback controls.
 */
public class VideoViewNEWActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		VideoView video = new VideoView(this);
		setContentView(video);
		MediaController controller = new MediaController(this);
		// Anchoring positions the playback controls over the video view itself.
		controller.setAnchorView(video);
		video.setMediaController(controller);
		video.setVideoPath(getIntent().getStringExtra("videoPath"));
		video.start();
	}
}
