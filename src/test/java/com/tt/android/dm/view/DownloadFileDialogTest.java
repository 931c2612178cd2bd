/*
 * Checks DownloadFileDialog, the activity opened for a viewed or shared link: the folder, remote
 * path, file name, type icon and buttons it shows for each kind of file, its part count and folder
 * pick controls, and where each action's result goes. open builds and sets up a dialog from an
 * intent and is reused by BrowserActivityTest, while text reads any TextView by id. Every case
 * opens a fresh dialog, so clicks made in one never carry into the next.
 */
package com.tt.android.dm.view;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class DownloadFileDialogTest {
	/**
	 * The order of these ids sets the order of the words in the button string compared in the
	 * first test, for example "Watch Download More".
	 */
	static final int[] BUTTONS = { R.id.downloadDialogWatchButton, R.id.downloadDialogDownloadButton,
			R.id.downloadDialogBrowseButton, R.id.downloadDialogSearchButton, R.id.downloadDialogMoreButton };

	static DownloadFileDialog open(Intent intent) {
		return Robolectric.buildActivity(DownloadFileDialog.class, intent).setup().get();
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Folder, remote path, file name, type icon and visible buttons per file kind and intent. */
	@Test
	public void eachFileKindShowsItsFolderIconAndButtons() {
		// Columns are input, folder under the main folder, remote path, file name, visible buttons
		// and icon entry name. The vd, fddm and cb schemes are shown as http with the same host
		// and path, a query stays in the remote path but leaves the file name (clip.mp4?x=1 gives
		// clip.mp4), and unknown or html files get the browser icon and a Browse button.
		String[][] rows = {
				{ "http://h/a/song.mp3", "Music", "http://h/a/song.mp3", "song.mp3", "Download More", "music_file" },
				{ "http://h/v/clip.mp4?x=1", "Video", "http://h/v/clip.mp4?x=1", "clip.mp4", "Watch Download More", "video_file" },
				{ "http://h/p.jpg", "Image", "http://h/p.jpg", "p.jpg", "Download More", "image_file" },
				{ "http://h/app.apk", "Apk", "http://h/app.apk", "app.apk", "Download More", "apk_file" },
				{ "http://h/f.zip", "Other", "http://h/f.zip", "f.zip", "Download More", "file_zip" },
				{ "http://h/f.qqq", "Other", "http://h/f.qqq", "f.qqq", "Download Browse", "browser" },
				{ "http://h/index.html", "Other", "http://h/index.html", "index.html", "Download Browse", "browser" },
				{ "vd://h/clip.mp4", "Video", "http://h/clip.mp4", "clip.mp4", "Watch Download More", "video_file" },
				{ "fddm://h/a.mp3", "Music", "http://h/a.mp3", "a.mp3", "Download More", "music_file" },
				{ "cb://h/index.html", "Other", "http://h/index.html", "index.html", "Download Browse", "browser" },
				{ "shared:http://h/a.mp3", "Music", "http://h/a.mp3", "a.mp3", "Download More", "music_file" },
				{ "http://www.youtube.com/watch?v=1", "Other", "http://www.youtube.com/watch?v=1", "watch", "Watch Browse", "browser" },
				{ "app:http://www.youtube.com/watch?v=1", "Other", "http://www.youtube.com/watch?v=1", "watch", "Watch Search", "browser" } };
		for (String[] row : rows) {
			Intent intent;
			// The "shared:" and "app:" prefixes are markers read only by this loop; the substring
			// offsets 7 and 4 are their lengths, and the rest becomes ACTION_SEND text or an
			// ACTION_VIEW URI flagged fromApp.
			if (row[0].startsWith("shared:")) {
				intent = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, row[0].substring(7));
			} else if (row[0].startsWith("app:")) {
				intent = new Intent(Intent.ACTION_VIEW, Uri.parse(row[0].substring(4))).putExtra("fromApp", "true");
			} else {
				intent = new Intent(Intent.ACTION_VIEW, Uri.parse(row[0]));
			}
			DownloadFileDialog a = open(intent);
			// The input is passed as the assert message so a failure names its row; the folder
			// text is DefaultPrefs.downloadMainFolder plus the kind folder, with a trailing slash.
			assertEquals(row[0], DefaultPrefs.downloadMainFolder + "/" + row[1] + "/", text(a, R.id.downloadDialogFolderPathText));
			assertEquals(row[0], row[2], text(a, R.id.downloadDialogRemotePathText));
			assertEquals(row[0], row[3], text(a, R.id.downloadDialogFileNameText));
			ImageView icon = a.findViewById(R.id.downloadDialogFileNameTypeImage);
			// The icon is compared by the entry name of the resource its drawable was created
			// from.
			assertEquals(row[0], row[5], a.getResources().getResourceEntryName(shadowOf(icon.getDrawable()).getCreatedFromResId()));
			String shown = "";
			for (int id : BUTTONS)
				if (a.findViewById(id).getVisibility() == View.VISIBLE)
					shown += " " + a.getResources().getResourceEntryName(id).replaceAll("downloadDialog|Button", "");
			assertEquals(row[0], row[4], shown.trim());
			// The more-options panel starts hidden for every kind, whatever buttons show.
			assertEquals(View.GONE, a.findViewById(R.id.downloadDialogMoreOptions).getVisibility());
		}
	}

	@Test
	public void partCountMoreOptionsAndFolderPick() {
		DownloadFileDialog a = open(new Intent(Intent.ACTION_VIEW, Uri.parse("http://h/a.mp3")));
		View options = a.findViewById(R.id.downloadDialogMoreOptions);
		a.findViewById(R.id.downloadDialogMoreButton).performClick();
		assertEquals(View.VISIBLE, options.getVisibility());
		a.findViewById(R.id.downloadDialogMoreButton).performClick();
		assertEquals(View.GONE, options.getVisibility());

		// The part count starts at 4 and each click steps to 8, 1, 2 and back to 4, writing every
		// value to parallelDownloadParts in the default preferences.
		assertEquals("4", text(a, R.id.downloadDialogPartCountText));
		for (String parts : new String[] { "8", "1", "2", "4" }) {
			a.findViewById(R.id.downloadDialogPartCountButton).performClick();
			assertEquals(parts, text(a, R.id.downloadDialogPartCountText));
			assertEquals(parts, PreferenceManager.getDefaultSharedPreferences(a).getString("parallelDownloadParts", null));
		}

		a.findViewById(R.id.downloadDialogFolderPick).performClick();
		ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(FolderPickDialog.class.getName(), pick.intent.getComponent().getClassName());
		// The test writes the new folder itself before sending RESULT_OK, so the dialog must
		// reread downloadMainFolder on the result: "/new" plus Music gives "/new/Music/".
		PreferenceManager.getDefaultSharedPreferences(a).edit().putString("downloadMainFolder", "/new").commit();
		shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, null);
		assertEquals("/new/Music/", text(a, R.id.downloadDialogFolderPathText));
	}

	/** Each action returns its result to an in-app caller, else starts BrowserActivity. */
	@Test
	public void actionsReturnTheirResultInAppOrStartTheBrowser() {
		int[] buttons = { R.id.downloadDialogWatchButton, R.id.downloadDialogDownloadButton,
				R.id.downloadDialogBrowseButton, R.id.downloadDialogSearchButton };
		// inApp and started hold the type expected for the button at the same index, once with an
		// in-app caller and once without.
		String[] inApp = { "watch_video", "download", "browse", "youtube_search" };
		String[] started = { "watch_video", "download", "browse", "youtube_search" };
		String url = "http://h/v/clip.mp4";
		for (int i = 0; i < buttons.length; i++) {
			// With fromApp set, the click must set a result and finish without starting any
			// activity.
			DownloadFileDialog a = open(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).putExtra("fromApp", "true")
					.putExtra("fromPage", "http://h/page").putExtra("fileName", "my.mp4"));
			a.findViewById(buttons[i]).performClick();
			Intent result = shadowOf(a).getResultIntent();
			assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
			assertEquals(inApp[i], result.getStringExtra("type"));
			// Watch puts the link under videoPath, every other action under url.
			assertEquals(url, result.getStringExtra(i == 0 ? "videoPath" : "url"));
			// Only download (i = 1) and search (i = 3) carry fileName "my.mp4"; watch and browse
			// leave it null.
			assertEquals(i % 2 == 1 ? "my.mp4" : null, result.getStringExtra("fileName"));
			assertEquals(true, a.isFinishing());
			assertEquals(null, shadowOf(a).getNextStartedActivity());

			// Without fromApp the same click starts BrowserActivity with the same type and link,
			// and still sets RESULT_OK and finishes.
			a = open(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
			a.findViewById(buttons[i]).performClick();
			Intent next = shadowOf(a).getNextStartedActivity();
			assertEquals(BrowserActivity.class.getName(), next.getComponent().getClassName());
			assertEquals(started[i], next.getStringExtra("type"));
			assertEquals(url, next.getStringExtra(i == 0 ? "videoPath" : "url"));
			assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
			assertEquals(true, a.isFinishing());
		}
	}
}
