/*
 * Plays one video full screen from a file path sent in the launching intent, and closes itself
 * when the video ends. Both onCreate and onNewIntent read the "videoPath" extra and pass it to
 * playFileRes. playFileRes loads the path into the shared VideoView, or stops playback when the
 * path is empty. Only onCreate attaches controls, starts playback and seeks.
 */
package com.tt.android.dm.view;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

public class FullscreenVideoPlayer extends Activity implements
		MediaPlayer.OnCompletionListener {
	private VideoView mVV;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fullscreen_videoplayer_layout);

		// The empty default makes playFileRes stop playback instead of starting when no extras
		// or no path arrive; the seek position defaults to 0.
		String videofilePath = "";
		int seekPos = 0;
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			videofilePath = extras.getString("videoPath", "");
			// A missing "seek" key yields 0, so playback then begins at the start.
			seekPos = extras.getInt("seek");
		}

		mVV = (VideoView) findViewById(R.id.myFullVideoView);
		mVV.setOnCompletionListener(this);

		boolean isStarted = playFileRes(videofilePath);
		if (isStarted) {
			MediaController mediaController = new MediaController(this);
			mVV.setMediaController(mediaController);
			mVV.requestFocus();
			
			MediaController mediaC = new MediaController(this);
			// set the media controller in the VideoView
			mediaC.setAnchorView(mVV);
			mediaC.setMediaPlayer(mVV);
			mVV.setMediaController(mediaC);

			 mVV.start();
			 // The seek position is in milliseconds and is applied after start, so a value of
			 // 30000 jumps to the 30-second mark once playback is running.
			 mVV.seekTo(seekPos);

		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replacing the stored intent makes the getIntent call below read the new extras instead
		// of the ones that created the activity.
		setIntent(intent);

		String videofilePath = "";
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			videofilePath = extras.getString("videoPath", "");
		}

		playFileRes(videofilePath);
	}

	private boolean playFileRes(String filePath) {
		if (filePath.equals("")) {
			mVV.stopPlayback();
			return false;
		}
		mVV.setVideoPath(filePath);
		return true;
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		finish();
	}

}
