/*
 * Shows a full-screen WebView and branches on the intent's type extra. Two types load a page into
 * the view, and the other two start another activity and finish this one. getFileNameFromUrl is a
 * separate helper that works on a URL string alone.
 */
package com.tt.android.dm.view;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;

import java.util.Arrays;

/**
 * A web view screen. The "type" extra says what to do: "browse" shows "url", "youtube_search"
 * shows the Youtube search page for "fileName", "watch_video" plays "videoPath" full screen,
 * "download" hands "url" to the app's download list. Without a type it shows "url" if given.
 */
public class BrowserActivity extends Activity {
	private WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		webView = new WebView(this);
		setContentView(webView);

		Intent intent = getIntent();
		String type = intent.getStringExtra("type");
		String url = intent.getStringExtra("url");
		if ("youtube_search".equals(type)) {
			// The search prefix is the array element right after the entry named Youtube, so
			// searchSites holds name and prefix pairs. If the name is absent, indexOf gives -1 and
			// element 0 is used.
			int youtubeIndex = Arrays.asList(DefaultPrefs.searchSites).indexOf("Youtube");
			webView.loadUrl(DefaultPrefs.searchSites[youtubeIndex + 1] + Uri.encode(intent.getStringExtra("fileName")));
		} else if ("watch_video".equals(type)) {
			startActivity(new Intent(this, FullscreenVideoPlayer.class).putExtra("videoPath",
					intent.getStringExtra("videoPath")));
			finish();
		} else if ("download".equals(type)) {
			// This is the same ACTION_SEND, text/plain and EXTRA_TEXT intent that the share tests
			// send, so the download list handles it like a shared link.
			startActivity(new Intent(this, AndroidDMActivity.class).setAction(Intent.ACTION_SEND)
					.setType("text/plain").putExtra(Intent.EXTRA_TEXT, url));
			finish();
		} else if (url != null) {
			webView.loadUrl(url);
		}
	}

	/**
	 * The last path segment of the URL, without its query: "http://h/a/clip.mp4?x=1" gives
	 * "clip.mp4".
	 */
	public static String getFileNameFromUrl(String url) {
		// Without a '?' the whole URL is kept. Without any '/', lastIndexOf gives -1 and the whole
		// string is returned.
		if (url.indexOf("?") > -1) {
			url = url.substring(0, url.indexOf("?"));
		}
		return url.substring(url.lastIndexOf("/") + 1);
	}
}
