/*
 * Runs ActiveActivity, AddActivity, HistoryActivity and SettingsActivity against real downloads
 * that TestWebServer serves into temporary folders. The screens share state through the private
 * "AndroidDM" preferences, the DownloadPool singleton and HistoryManager.INSTANCE. Settings saved
 * on one screen fill the form on another, the pool carries them into each download, and a finished
 * download lands in the history list. Downloads finish asynchronously, so the tests wait on a
 * condition or run the main looper before reading a screen. Each test closes the pool so that
 * nothing carries over.
 */
package com.tt.android.dm.view;

import static com.tt.android.dm.view.AndroidDMActivityTest.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cyvirix.downloadpool.DownloadPool;
import com.cyvirix.downloadpool.TestWebServer;
import com.tt.android.dm.controller.HistoryManager;
import com.tt.android.dm.model.ListObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

/** The screens of an earlier version, each started by intent. */
@RunWith(RobolectricTestRunner.class)
public class OldScreensTest {
	/**
	 * Gives each test fresh folders, which JUnit deletes afterwards.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	TestWebServer server;
	Application app = RuntimeEnvironment.getApplication();
	/**
	 * These are the preferences the old screens read: DownloadFolder, ProxyURL, Timeout and
	 * BufferSize.
	 */
	SharedPreferences prefs = app.getSharedPreferences("AndroidDM", Context.MODE_PRIVATE);
	/**
	 * Holds the shadow of every MediaPlayer created during a test, which is where the completion
	 * beep is found; it is copy-on-write so the test can read it while it grows.
	 */
	final List<ShadowMediaPlayer> beeps = new CopyOnWriteArrayList<>();

	@Before
	public void setUp() throws Exception {
		server = new TestWebServer();
		// Gives every media source a length of 100 ms and no preparation delay, since
		// ShadowMediaPlayer rejects a data source it has no media info for.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> beeps.add(shadow));
	}

	@After
	public void tearDown() {
		// The pool is a singleton, so without this its downloads would run on into the next test.
		DownloadPool.getPool().closePoolNow();
		server.stop();
	}

	<T extends Activity> T start(Class<T> screen) {
		// setup() runs the lifecycle up to resumed and visible, so the screen is ready to be
		// clicked.
		return Robolectric.buildActivity(screen, new Intent(app, screen)).setup().get();
	}

	/**
	 * Taps row 0, picks item number which from the action dialog that opens, runs the main looper
	 * and checks the toast. Going by the tests, 0 pauses, 1 resumes, 2 stops, 3 restarts and 4
	 * clears.
	 */
	static void action(ListView list, int which, String toast) {
		list.performItemClick(null, 0, 0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(toast, ShadowToast.getTextOfLatestToast());
	}

	static View row(ListView list) {
		// Binds a new view for row 0 from the adapter, so it shows the current data even when the
		// list has not redrawn.
		return list.getAdapter().getView(0, null, list);
	}

	static int bar(View row, int id) {
		return ((ProgressBar) row.findViewById(id)).getProgress();
	}

	@Test
	public void activeScreenShowsADownloadAddedFromItsMenuAndItsActions() throws Exception {
		// The body is 2,000,000 bytes, which is shown as 1.9 MB because 2,000,000 / 1,048,576 ≈
		// 1.91.
		byte[] body = TestWebServer.data(2_000_000);
		server.put("/a.bin", body);
		server.throttleMillis = 200; // slow until paused
		File folder = tmp.newFolder();
		prefs.edit().putString("DownloadFolder", folder.getPath()).commit();
		ActiveActivity active = start(ActiveActivity.class);
		ListView list = active.getListView();

		assertTrue(shadowOf(active).clickMenuItem(R.id.add));
		Intent add = shadowOf(active).getNextStartedActivity();
		assertEquals(AddActivity.class.getName(), add.getComponent().getClassName());
		// Robolectric does not run the started intent, so the test builds AddActivity from it by
		// hand.
		AddActivity form = Robolectric.buildActivity(AddActivity.class, add).setup().get();
		assertEquals(folder.getPath(), ((EditText) form.findViewById(R.id.download_folder_text)).getText().toString());
		((EditText) form.findViewById(R.id.download_url_text)).setText(server.url("/a.bin"));
		form.findViewById(R.id.start_button).performClick();
		assertTrue(form.isFinishing());

		// while it runs: total and part bars move, status shows the speed and ETA
		await(() -> list.getCount() == 1 && bar(row(list), R.id.active_total_progress) > 0
				&& bar(row(list), R.id.active_progress_part1) > 0);
		String status = ((TextView) row(list).findViewById(R.id.active_status)).getText().toString();
		// The percent is any number and the ETA is h:mm:ss; only the size is fixed at 1.9 MB.
		assertTrue(status, status.matches("\\d+ % of 1\\.9 MB \\| ETA \\d+:\\d\\d:\\d\\d \\| Avg Speed \\d+ kB/s"));
		// While the download is active, resume, restart and clear are refused with a toast, and
		// the download keeps going.
		action(list, 1, "Not paused - cannot resume.");
		action(list, 3, "Active - cannot restart.");
		action(list, 4, "Active - cannot clear.");
		// Pressing back while a download runs asks first in an exit dialog instead of finishing;
		// after the clear below, back finishes at once.
		active.onBackPressed();
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("Exit requested"));
		assertFalse(active.isFinishing());

		// The toast comes at once, but the pause itself is reported later through the log, so the
		// status is read only after onDownloadPaused appears.
		action(list, 0, "Download paused.");
		await(() -> ShadowLog.getLogsForTag("AndroidDM").stream().anyMatch(l -> l.msg.equals("onDownloadPaused")));
		assertEquals("Paused", ((TextView) row(list).findViewById(R.id.active_status)).getText().toString());
		action(list, 0, "Not active - cannot pause.");
		server.throttleMillis = 50;
		action(list, 1, "Download resumed.");
		// The completion, history entry, notification and beep all follow the last byte, so the
		// test waits for the pool and for the first media player.
		await(() -> list.getCount() == 1 && DownloadPool.getPool().isCompleted(server.url("/a.bin")) && beeps.size() > 0);
		View done = row(list);
		assertEquals(100, bar(done, R.id.active_total_progress));
		assertEquals(100, bar(done, R.id.active_progress_part4));
		assertTrue(((TextView) done.findViewById(R.id.active_status)).getText().toString().startsWith("Completed 1.9 MB"));
		// The saved file is named after the URL's last path segment and is byte-identical to what
		// was served.
		assertArrayEquals(body, Files.readAllBytes(new File(folder, "a.bin").toPath()));
		assertEquals("a.bin", HistoryManager.INSTANCE.getHistory(app).get(0).getName());
		Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
		assertEquals("Download Completed", n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals(R.drawable.dlok, n.getSmallIcon().getResId());
		assertEquals(R.raw.beep, beeps.get(0).getSourceResId());

		// Once the download has completed, stop is refused but clear removes the row.
		action(list, 2, "Not active/paused - cannot stop.");
		action(list, 4, "Download cleared.");
		assertEquals(0, list.getCount());
		active.onBackPressed();
		assertTrue(active.isFinishing());
	}

	@Test
	public void stopThenRestartOverwritesThenClearInactiveRemovesTheRow() throws Exception {
		server.put("/b.bin", TestWebServer.data(1_000_000));
		server.throttleMillis = 200;
		File folder = tmp.newFolder();
		prefs.edit().putString("DownloadFolder", folder.getPath()).commit();
		ActiveActivity active = start(ActiveActivity.class);
		ListView list = active.getListView();
		// Added straight to the pool rather than through AddActivity; the list still shows it.
		DownloadPool.getPool().addDownload(server.url("/b.bin"), folder.getPath(), null, false, null, null, null);
		await(() -> list.getCount() == 1);

		// A stop is reported through the same onDownloadPaused log line as a pause.
		action(list, 2, "Download stopped.");
		await(() -> ShadowLog.getLogsForTag("AndroidDM").stream().anyMatch(l -> l.msg.equals("onDownloadPaused")));
		server.throttleMillis = 50;
		action(list, 3, "Download restarted.");
		await(() -> list.getCount() == 1 && beeps.size() == 1);
		// Restart writes over the stopped download's file instead of adding a second file, and the
		// history gets a single entry.
		assertEquals(1, folder.list().length);
		assertEquals(1, HistoryManager.INSTANCE.getHistory(app).size());
		// Removes the completed row; the main looper is run so any posted work finishes before
		// counting.
		assertTrue(shadowOf(active).clickMenuItem(R.id.clear_inactive));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, list.getCount());
		assertEquals("Cleared inactive downloads", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void addScreenChecksTheFormThenStartsWithTheSavedSettings() throws Exception {
		// the proxy "localhost" (port 80) serves the file; the URL's own port is closed
		TestWebServer proxy = new TestWebServer(80);
		byte[] body = TestWebServer.data(100_000);
		proxy.put("/c.bin", body);
		String direct;
		// Port 0 picks a free port, and closing the socket leaves nothing listening there, so a
		// direct request would fail and only the proxy can serve the file.
		try (ServerSocket s = new ServerSocket(0)) {
			direct = "http://127.0.0.1:" + s.getLocalPort() + "/c.bin";
		}
		prefs.edit().putString("ProxyURL", "localhost").putInt("Timeout", 7).putInt("BufferSize", 4096).commit();
		AddActivity form = start(AddActivity.class);
		EditText url = form.findViewById(R.id.download_url_text);
		EditText folder = form.findViewById(R.id.download_folder_text);
		// With no DownloadFolder saved, the folder defaults to the external storage directory and
		// the URL to its scheme prefix.
		assertEquals("http://", url.getText().toString());
		assertEquals(Environment.getExternalStorageDirectory().getAbsolutePath(), folder.getText().toString());

		url.setText("no url");
		// The menu's start item and the start button both validate the form; a bad URL or an empty
		// folder gives a toast and the form stays open.
		assertTrue(shadowOf(form).clickMenuItem(R.id.start));
		assertEquals("URL format not recognized - please check and try again.", ShadowToast.getTextOfLatestToast());
		url.setText(direct);
		folder.setText("");
		form.findViewById(R.id.start_button).performClick();
		assertEquals("Invalid folder - please check and try again.", ShadowToast.getTextOfLatestToast());
		assertFalse(form.isFinishing());

		folder.setText(tmp.getRoot().getPath());
		form.findViewById(R.id.start_button).performClick();
		assertEquals("Download started.", ShadowToast.getTextOfLatestToast());
		assertTrue(form.isFinishing());
		Field f = DownloadPool.class.getDeclaredField("properties");
		f.setAccessible(true);
		Properties p = (Properties) f.get(DownloadPool.getPool());
		// Each saved setting reaches the pool's private properties as a string: Timeout 7 becomes
		// "7" and BufferSize 4096 becomes "4096".
		assertEquals("localhost", p.getProperty("string_proxy_url"));
		assertEquals("7", p.getProperty("int_buffer_timeout"));
		assertEquals("4096", p.getProperty("int_buffer_size"));
		// Completion proves that the request went through the proxy.
		await(() -> DownloadPool.getPool().isCompleted(direct));
		assertArrayEquals(body, Files.readAllBytes(new File(tmp.getRoot(), "c.bin").toPath()));
		proxy.stop();

		AddActivity other = start(AddActivity.class);
		assertTrue(shadowOf(other).clickMenuItem(R.id.cancel));
		assertTrue(other.isFinishing());
	}

	@Test
	public void historyScreenListsRefreshesOpensAndClears() throws Exception {
		File folder = tmp.newFolder();
		ListObject a = new ListObject("http://h/a.txt?x=1,2", folder.getPath(), "a.txt"); // a comma in the URL
		a.setFileSize(2048);
		// The comma must survive HistoryManager's storage, since the details dialog below must
		// show the URL whole.
		HistoryManager.INSTANCE.add(a, app);
		HistoryManager.INSTANCE.add(new ListObject("http://h/b.txt", folder.getPath(), "b.txt"), app);
		HistoryActivity history = start(HistoryActivity.class);
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = history.getListView();
		assertEquals(2, list.getCount());
		// Newest entries come first: a.txt, added first, is at position 1 of 2.
		View row = list.getAdapter().getView(1, null, list);
		assertEquals("a.txt", ((TextView) row.findViewById(R.id.history_filename)).getText().toString());
		// 2048 bytes shows as 2.0 kB, followed by the raw byte count.
		assertTrue(((TextView) row.findViewById(R.id.history_details)).getText().toString().startsWith("2.0 kB (2048) | "));

		HistoryManager.INSTANCE.add(new ListObject("http://h/c.txt", folder.getPath(), "c.txt"), app);
		// Refresh reads the history again, so c.txt, added after the screen started, now shows and
		// a.txt moves to position 2.
		assertTrue(shadowOf(history).clickMenuItem(R.id.refresh));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(3, list.getCount());
		assertEquals("History refreshed.", ShadowToast.getTextOfLatestToast());

		list.performItemClick(null, 2, 0);
		Dialog details = ShadowDialog.getLatestDialog();
		assertTrue(((TextView) details.findViewById(R.id.detail_info)).getText().toString().contains("http://h/a.txt?x=1,2"));
		details.findViewById(R.id.detail_open).performClick();
		Intent open = shadowOf(history).getNextStartedActivity();
		// Open views the entry's file, built from its folder and file name, as a file URI.
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals(Uri.fromFile(new File(folder, "a.txt")), open.getData());
		details.findViewById(R.id.detail_cancel).performClick();
		assertFalse(details.isShowing());

		// Clearing empties both the list and the stored history.
		assertTrue(shadowOf(history).clickMenuItem(R.id.clear));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, list.getCount());
		assertEquals(0, HistoryManager.INSTANCE.getHistory(app).size());
	}

	@Test
	public void settingsScreenLoadsSavesAndRefusesABadNumber() throws Exception {
		SettingsActivity settings = start(SettingsActivity.class);
		EditText folder = settings.findViewById(R.id.download_folder_text);
		EditText size = settings.findViewById(R.id.size_text);
		assertEquals(Environment.getExternalStorageDirectory().getAbsolutePath(), folder.getText().toString());
		// With nothing saved, the buffer size defaults to 32768 and the timeout to 3.
		assertEquals("32768", size.getText().toString());
		assertEquals("3", ((EditText) settings.findViewById(R.id.timeout_text)).getText().toString());

		folder.setText("/sdcard/dl");
		((EditText) settings.findViewById(R.id.proxy_url_text)).setText("proxy");
		size.setText("1024");
		assertTrue(shadowOf(settings).clickMenuItem(R.id.save));
		assertEquals("Settings saved.", ShadowToast.getTextOfLatestToast());
		// A new screen loads the saved values back from the preferences.
		SettingsActivity again = start(SettingsActivity.class);
		assertEquals("/sdcard/dl", ((EditText) again.findViewById(R.id.download_folder_text)).getText().toString());
		assertEquals("proxy", ((EditText) again.findViewById(R.id.proxy_url_text)).getText().toString());
		assertEquals(1024, prefs.getInt("BufferSize", 0));

		folder.setText("/other");
		// The size is not a number, so saving fails with a dialog; the earlier folder and size
		// stay stored, so the new folder is not written either.
		size.setText("big");
		assertTrue(shadowOf(settings).clickMenuItem(R.id.save));
		AlertDialog oops = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(oops.isShowing());
		assertTrue(shadowOf(oops).getMessage().toString().contains("Problem saving settings"));
		assertEquals("/sdcard/dl", prefs.getString("DownloadFolder", null));
		assertEquals(1024, prefs.getInt("BufferSize", 0));
	}
}
