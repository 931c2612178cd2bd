/*
 * Starts FullscreenVideoPlayer with and without its intent extras and reads the VideoView through
 * its shadow: the path and seek extras decide what plays and from where, and the activity finishes
 * itself only when playback completes.
 */
package com.tt.android.dm.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.VideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
public class FullscreenVideoPlayerTest {
	@Test
	public void playsThePathFromTheSeekAndFinishesAtTheEnd() {
		FullscreenVideoPlayer a = Robolectric.buildActivity(FullscreenVideoPlayer.class,
				new Intent().putExtra("videoPath", "/sdcard/FDDM/Video/clip.mp4").putExtra("seek", 1500)).setup().get();
		VideoView video = (VideoView) a.findViewById(R.id.myFullVideoView);
		ShadowVideoView shadow = shadowOf(video);
		assertEquals("/sdcard/FDDM/Video/clip.mp4", shadow.getVideoPath());
		assertEquals(ShadowVideoView.START, shadow.getCurrentVideoState());
		// 1500 is the seek extra passed in, read back as the playing position.
		assertEquals(1500, video.getCurrentPosition());
		assertFalse(a.isFinishing());
		// Fires the completion listener the activity registered; the test passes null, so the
		// listener must not rely on its MediaPlayer argument.
		shadow.getOnCompletionListener().onCompletion(null);
		assertTrue(a.isFinishing());
	}

	@Test
	public void noExtrasMeansNoPlayback() {
		FullscreenVideoPlayer a = Robolectric.buildActivity(FullscreenVideoPlayer.class).setup().get();
		ShadowVideoView shadow = shadowOf((VideoView) a.findViewById(R.id.myFullVideoView));
		assertNull(shadow.getVideoPath());
		// With no path given, the view is never started and stays in the stopped state.
		assertEquals(ShadowVideoView.STOP, shadow.getCurrentVideoState());
	}
}
