/*
 * Drives BrowserActivity under Robolectric with different intent extras and checks which URL its
 * WebView loads or which activity it starts next. open builds and sets up the activity, and shown
 * reads the last URL loaded by the first child of the content view. The second test chains
 * DownloadFileDialogTest.open, BrowserActivity and AndroidDMActivity to follow one download from
 * the dialog to a file on disk, served by a local TestWebServer.
 */
package com.tt.android.dm.view;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.cyvirix.downloadpool.DownloadPool;
import com.cyvirix.downloadpool.TestWebServer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class BrowserActivityTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	TestWebServer server;

	/**
	 * Runs after each test: closes the shared pool from DownloadPool.getPool, and stops the server
	 * only if the test created one, since browseSearchAndWatch leaves it null.
	 */
	@After
	public void tearDown() {
		DownloadPool.getPool().closePoolNow();
		if (server != null)
			server.stop();
	}

	static Activity open(Intent intent) {
		return Robolectric.buildActivity(BrowserActivity.class, intent).setup().get();
	}

	/**
	 * Expects the WebView to be the first child of android.R.id.content; any other first child
	 * makes the cast throw.
	 */
	static String shown(Activity a) {
		WebView web = (WebView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
		return shadowOf(web).getLastLoadedUrl();
	}

	@Test
	public void browseSearchAndWatch() {
		assertEquals("http://h/page.html", shown(open(new Intent().putExtra("type", "browse").putExtra("url", "http://h/page.html"))));
		// With no type extra the activity loads the url just as type browse does, so both asserts
		// expect the same URL.
		assertEquals("http://h/page.html", shown(open(new Intent().putExtra("url", "http://h/page.html"))));
		// The fileName extra becomes the search_query value with its space encoded, so "cat video"
		// gives "cat%20video".
		assertEquals("http://www.youtube.com/results?search_query=cat%20video",
				shown(open(new Intent().putExtra("type", "youtube_search").putExtra("fileName", "cat video"))));

		// watch_video is asserted by the intent it starts rather than a loaded URL: videoPath is
		// handed to FullscreenVideoPlayer and the activity finishes.
		Activity a = open(new Intent().putExtra("type", "watch_video").putExtra("videoPath", "http://h/clip.mp4"));
		Intent player = shadowOf(a).getNextStartedActivity();
		assertEquals(FullscreenVideoPlayer.class.getName(), player.getComponent().getClassName());
		assertEquals("http://h/clip.mp4", player.getStringExtra("videoPath"));
		assertTrue(a.isFinishing());
	}

	/** A file shared to the dialog, its download action, then the app's own download list. */
	@Test
	public void downloadFromTheDialogIsDownloadedByTheApp() throws Exception {
		server = new TestWebServer();
		byte[] body = TestWebServer.data(50_000);
		server.put("/d/file.bin", body);
		File folder = tmp.newFolder();
		// The download folder goes into the AndroidDM preferences before any activity starts, so
		// the file is written into the temporary folder checked below.
		RuntimeEnvironment.getApplication().getSharedPreferences("AndroidDM", 0).edit()
				.putString("DownloadFolder", folder.getPath()).commit();

		Activity dialog = DownloadFileDialogTest.open(new Intent(Intent.ACTION_VIEW, Uri.parse(server.url("/d/file.bin"))));
		dialog.findViewById(R.id.downloadDialogDownloadButton).performClick();
		// The intent started by the dialog's download button is replayed into BrowserActivity,
		// whose own next intent must target AndroidDMActivity.
		Activity browser = open(shadowOf(dialog).getNextStartedActivity());
		Intent share = shadowOf(browser).getNextStartedActivity();
		assertEquals(AndroidDMActivity.class.getName(), share.getComponent().getClassName());
		Robolectric.buildActivity(AndroidDMActivity.class, share).setup();
		File file = new File(folder, "file.bin");
		// Polls until the file reaches the served length of 50,000 bytes; the byte comparison then
		// checks the content too.
		AndroidDMActivityTest.await(() -> file.length() == body.length);
		assertArrayEquals(body, Files.readAllBytes(file.toPath()));
	}
}
