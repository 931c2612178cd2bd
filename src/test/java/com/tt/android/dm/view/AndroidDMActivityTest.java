/*
 * Runs AndroidDMActivity under Robolectric against a local TestWebServer and checks what the user
 * sees: list rows, the stats line, toasts, notifications, dialogs and the files on disk. Downloads
 * run on the pool's threads while their results reach the screen through the main looper, so await
 * steps that looper one task at a time until a condition holds. Helpers find a row's DLObject by
 * URL, open dialogs and item menus, and read the latest toast or the notification whose id is the
 * URL's hash code. Every test begins with the download folder saved in the app's preferences.
 */
package com.tt.android.dm.view;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvirix.downloadpool.DownloadPool;
import com.cyvirix.downloadpool.TestWebServer;
import com.tt.android.dm.controller.PersistenceManager;
import com.tt.android.dm.model.DLListAdapter;
import com.tt.android.dm.model.DLObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AndroidDMActivityTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	TestWebServer server;
	File folder;
	ActivityController<AndroidDMActivity> ctl;
	AndroidDMActivity activity;
	ListView list;

	@Before
	public void setUp() throws Exception {
		server = new TestWebServer();
		// a few ms between 8 KiB blocks: no part of a file above 32 KiB comes within one ms
		server.throttleMillis = 5;
		folder = tmp.newFolder();
		// the app's own setting, as the settings dialog saves it
		RuntimeEnvironment.getApplication().getSharedPreferences("AndroidDM", 0).edit().putString("DownloadFolder", folder.getPath()).commit();
	}

	@After
	public void tearDown() {
		// getPool is static, so the pool outlives each activity and is stopped here before the
		// server is.
		DownloadPool.getPool().closePoolNow();
		server.stop();
	}

	void start(Intent intent) {
		// setup takes the activity through create, start and resume, so its list is laid out
		// before the helpers use it.
		ctl = Robolectric.buildActivity(AndroidDMActivity.class, intent).setup();
		activity = ctl.get();
		list = activity.findViewById(R.id.filelist);
	}

	/** Runs the main looper one task at a time until the condition holds (at most 20 s), then idles it. */
	static void await(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			// An idle looper has nothing to run yet, so the test thread sleeps and lets the pool's
			// threads post more work.
			if (shadowOf(Looper.getMainLooper()).isIdle())
				Thread.sleep(10);
			else
				shadowOf(Looper.getMainLooper()).runOneTask();
		}
		// lets the callback that changed the condition post its view updates
		Thread.sleep(50);
		idle();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Opens the add dialog, types the URL (and MD5) and presses Start. */
	Dialog add(String url, String md5) {
		activity.findViewById(R.id.add).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		type(d, R.id.add_url, url);
		type(d, R.id.add_md5, md5);
		d.findViewById(R.id.add_start).performClick();
		// Runs what the Start click posted to the main looper before the dialog is returned.
		idle();
		return d;
	}

	/**
	 * A linear scan by URL. null means no row has that URL, which the tests use to check that a
	 * row was removed.
	 */
	DLObject find(String url) {
		for (int i = 0; i < list.getCount(); i++)
			if (((DLObject) list.getItemAtPosition(i)).getUrl().equals(url))
				return (DLObject) list.getItemAtPosition(i);
		return null;
	}

	int status(String url) {
		DLObject o = find(url);
		// A missing row gives 99 rather than a NullPointerException, so an await on a status keeps
		// polling until the row appears.
		return o == null ? 99 : o.getStatus();
	}

	int pos(String url) {
		return ((DLListAdapter) list.getAdapter()).getPosition(find(url));
	}

	View row(String url) {
		// Builds a fresh row view from the adapter instead of reading the one on screen, so it
		// reflects the item's current state even if the list has not redrawn.
		return list.getAdapter().getView(pos(url), null, list);
	}

	/** Opens the item menu of the URL's row and picks an entry. */
	void menu(String url, int item) {
		// A click on the row opens the item menu as an AlertDialog. In these tests entry 0 pauses
		// or resumes and entry 1 aborts and cleans the file.
		list.performItemClick(null, pos(url), 0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		idle();
	}

	String notice(String url) {
		NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		// Looks the notification up with the URL's hashCode as its id; null means none has been
		// posted for that URL.
		Notification n = shadowOf(nm).getNotification(url.hashCode());
		// EXTRA_TEXT holds the content line, such as Download completed.
		return n == null ? null : n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
	}

	String stats() {
		return ((TextView) activity.findViewById(R.id.stats)).getText().toString();
	}

	static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	static int resId(View v, int id) {
		// Reads the resource the ImageView's drawable was created from, so a test can compare
		// icons by their drawable id.
		return shadowOf(((ImageView) v.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	static void type(Dialog d, int id, String s) {
		((EditText) d.findViewById(id)).setText(s);
	}

	static Intent send(String url) {
		return new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, url);
	}

	/**
	 * At 50 ms per 8 KiB block, 4,000,000 bytes split four ways take about 122 blocks, roughly 6
	 * s, per part; streamed whole, they take about 488 blocks, roughly 24 s.
	 */
	static final int BIG = 4_000_000;

	/** Serves a file that takes seconds to download, so that a test can act while it runs. */
	TestWebServer.Resource slow(String path) {
		// Sets the throttle for the whole server, so every resource served afterwards slows down,
		// not just this one.
		server.throttleMillis = 50;
		return server.put(path, TestWebServer.data(BIG));
	}

	/**
	 * Saves four downloads, one per status, and expects the one that was added but never started
	 * to be dropped on restore. The other three are counted in the stats, and the saved store is
	 * emptied.
	 */
	@Test
	public void startShowsStatsAndRestoresSavedDownloadsWithoutTheUnstarted() throws Exception {
		PersistenceManager pm = new PersistenceManager(RuntimeEnvironment.getApplication());
		for (int s : new int[] {DLObject.STATUS_COMPLETED, DLObject.STATUS_ERROR, DLObject.STATUS_PAUSED, DLObject.STATUS_ADDED}) {
			DLObject o = new DLObject();
			o.setStatus(s);
			o.setUrl("http://host/" + s);
			o.setFolder(folder.getPath());
			o.setUsername("user");
			o.setPassword("se|cr\\et"); // the field separator and the escape in a password
			pm.write(o);
		}
		start(null);
		assertEquals("Restored state for 3 download(s)", toast());
		assertEquals(3, list.getCount());
		// The password with both the separator and the escape comes back unchanged after the save
		// and restore.
		assertEquals("se|cr\\et", find("http://host/3").getPassword());
		assertNull(find("http://host/0"));
		assertEquals("0 active | 1 paused | 1 error | 1 completed", stats());
		// Restoring consumes the saved entries, so nothing is left in the store afterwards.
		assertTrue(pm.get(activity).isEmpty());
	}

	/**
	 * Each bad URL or folder shows its toast and leaves the dialog open. The last two adds check
	 * that a URL already in the list is refused.
	 */
	@Test
	public void addDialogChecksKeepTheDialogOpen() throws Exception {
		start(null);
		File file = tmp.newFile();
		String[][] cases = {
			{"", null, "Please enter the download URL"},
			{"http://", null, "Please enter the download URL"},
			{"foo", null, "Unknown download URL format"},
			{server.url("/x"), "/nonexistent/dir", "Folder '/nonexistent/dir' does not exist"},
			{server.url("/x"), file.getPath(), "Folder '" + file.getPath() + "' is not a directory"},
			// /proc/sys refuses writing even to root
			{server.url("/x"), "/proc/sys", "Folder '/proc/sys' is not writable"},
		};
		for (String[] c : cases) {
			activity.findViewById(R.id.add).performClick();
			Dialog d = ShadowDialog.getLatestDialog();
			// The folder field starts with the saved DownloadFolder preference.
			assertEquals(folder.getPath(), ((EditText) d.findViewById(R.id.add_folder)).getText().toString());
			type(d, R.id.add_url, c[0]);
			if (c[1] != null)
				type(d, R.id.add_folder, c[1]);
			d.findViewById(R.id.add_start).performClick();
			assertEquals(c[2], toast());
			assertTrue(d.isShowing());
			// Closed by hand, since a failed check leaves the dialog showing and the next round
			// opens a new one.
			d.dismiss();
		}
		// Slow, so the first add is still running when the duplicate arrives.
		slow("/x");
		// A valid add closes its dialog, while the duplicate keeps its dialog open and shows a
		// toast.
		assertFalse(add(server.url("/x"), "").isShowing());
		assertTrue(add(server.url("/x"), "").isShowing());
		assertEquals("Download already exists for the selected URL, please complete it first", toast());
	}

	/**
	 * Runs a 1,200,000-byte download to the end and checks the row, the stats, the file, the
	 * notification texts seen along the way and the completion sound.
	 */
	@Test
	public void downloadAddedThroughTheAddDialogCompletesWithRowNotificationsAndBeep() throws Exception {
		Set<String> notices = new HashSet<>();
		ShadowMediaPlayer[] beep = {null};
		// Robolectric's MediaPlayer needs media info for a data source before it can play, and the
		// create listener keeps the shadow of the player the activity makes.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo());
		ShadowMediaPlayer.setCreateListener((mp, shadow) -> beep[0] = shadow);
		// Turns on the Sounds preference so that completion plays the beep.
		RuntimeEnvironment.getApplication().getSharedPreferences("AndroidDM", 0).edit().putBoolean("Sounds", true).commit();
		start(null);
		byte[] body = TestWebServer.data(1_200_000);
		server.put("/a/file.bin", body);
		String url = server.url("/a/file.bin");
		add(url, null);

		await(() -> {
			String n = notice(url);
			if (n != null)
				notices.add(n.replaceAll("[0-9]+(\\.[0-9])?", "N"));
			return "Download completed".equals(n);
		});
		View row = row(url);
		assertEquals(R.drawable.download_completed, resId(row, R.id.status));
		assertEquals("file.bin", text(row, R.id.filename));
		// 1,200,000 / 1,048,576 is about 1.14, which shows as 1.1 MB.
		assertTrue(text(row, R.id.details).matches("Completed \\| .* \\| 1\\.1 MB"));
		assertEquals(View.GONE, row.findViewById(R.id.progress).getVisibility());
		assertEquals(R.drawable.action_view, resId(row, R.id.action));
		assertEquals("0 active | 0 paused | 0 error | 1 completed", stats());
		assertArrayEquals(body, Files.readAllBytes(new File(folder, "file.bin").toPath()));
		assertTrue(notices.toString(), notices.contains("Download starting..."));
		assertTrue(notices.toString(), notices.contains("N MB | N % | N kB/s | N s"));
		assertEquals(ShadowMediaPlayer.State.STARTED, beep[0].getState());
	}

	/**
	 * Opens the folder chooser from both the add and the settings dialogs, goes into sub and back
	 * up through the [ .. ] entry, then opens sub and expects the dialog's folder field to be
	 * filled with it.
	 */
	@Test
	public void folderChooserFromAddAndSettingsGoesDownAndUpAndFillsTheField() throws Exception {
		// The chooser lists only directories, so plain.txt must not appear among the entries.
		new File(folder, "sub/deeper").mkdirs();
		new File(folder, "plain.txt").createNewFile();
		start(null);
		int[][] dialogs = {{R.id.add, R.id.add_choose, R.id.add_folder}, {R.id.settings, R.id.settings_choose, R.id.settings_folder}};
		for (int[] ids : dialogs) {
			activity.findViewById(ids[0]).performClick();
			Dialog d = ShadowDialog.getLatestDialog();
			d.findViewById(ids[1]).performClick();
			Dialog dc = ShadowDialog.getLatestDialog();
			assertEquals("[[ .. ], sub]", pick(dc, null));
			assertEquals("[[ .. ], deeper]", pick(dc, "sub"));
			assertEquals(folder.getPath() + "/sub", text(dc.getWindow().getDecorView(), R.id.dirchooser_current));
			assertEquals("[[ .. ], sub]", pick(dc, "[ .. ]"));
			pick(dc, "sub");
			dc.findViewById(R.id.dirchooser_open).performClick();
			assertFalse(dc.isShowing());
			assertEquals(folder.getPath() + "/sub", ((EditText) d.findViewById(ids[2])).getText().toString());
		}
	}

	/** Clicks the folder chooser's entry of that name (if any), returns the entries then shown. */
	static String pick(Dialog dc, String name) {
		ListView lv = dc.findViewById(R.id.dirchooser_list);
		java.util.List<String> names = new java.util.ArrayList<>();
		for (int i = 0; i < lv.getCount(); i++)
			names.add(((TextView) lv.getAdapter().getView(i, null, lv)).getText().toString());
		if (names.contains(name)) {
			lv.performItemClick(null, names.indexOf(name), 0);
			// A click changes the list, so the method calls itself with null to read the new
			// entries without clicking again.
			return pick(dc, null);
		}
		// Sorted so the assertion does not depend on the chooser's order; [ .. ] sorts first
		// because [ comes before lowercase letters.
		java.util.Collections.sort(names);
		return names.toString();
	}

	/**
	 * Each bad value shows its toast and keeps the dialog open. Good values are saved, read back
	 * into the pool's properties by a new activity, and shown again in the dialog.
	 */
	@Test
	public void settingsChecksThenSaveIsReadBackAndHandedToThePoolAtNextStart() throws Exception {
		start(null);
		activity.findViewById(R.id.settings).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		String f = folder.getPath(), file = tmp.newFile().getPath();
		// Timeouts must lie between 1000 and 60000 ms and the buffer between 1024 and 1048576
		// bytes, both ends included; each range case goes one step past a bound.
		String[][] cases = {
			{"/nonexistent", "1000", "1000", "1024", "Folder '/nonexistent' does not exist"},
			{file, "1000", "1000", "1024", "Folder '" + file + "' is not a directory"},
			{"/proc/sys", "1000", "1000", "1024", "Folder '/proc/sys' is not writable"},
			{f, "999", "1000", "1024", "Connect timeout needs to be between 1000-60000"},
			{f, "60001", "1000", "1024", "Connect timeout needs to be between 1000-60000"},
			{f, "1s", "1000", "1024", "Unable to parse connect timeout"},
			{f, "1000", "999", "1024", "Read timeout needs to be between 1000-60000"},
			{f, "1000", "60001", "1024", "Read timeout needs to be between 1000-60000"},
			{f, "1000", "", "1024", "Unable to parse read timeout"},
			{f, "1000", "1000", "1023", "Buffer size needs to be between 1024-1048576"},
			{f, "1000", "1000", "1048577", "Buffer size needs to be between 1024-1048576"},
			{f, "1000", "1000", "x", "Unable to parse buffer size"},
		};
		int[] ids = {R.id.settings_folder, R.id.settings_connect_timeout, R.id.settings_read_timeout, R.id.settings_buffer_size};
		for (String[] c : cases) {
			for (int i = 0; i < 4; i++)
				type(d, ids[i], c[i]);
			d.findViewById(R.id.settings_save).performClick();
			assertEquals(c[4], toast());
			assertTrue(d.isShowing());
		}
		String saved = tmp.newFolder().getPath();
		// Each good value sits exactly on a bound, which shows the bounds themselves are accepted.
		String[] good = {saved, "1000", "60000", "1048576"};
		for (int i = 0; i < 4; i++)
			type(d, ids[i], good[i]);
		((CheckBox) d.findViewById(R.id.settings_sounds)).setChecked(true);
		d.findViewById(R.id.settings_save).performClick();
		assertEquals("Saved settings", toast());
		assertFalse(d.isShowing());

		// A full teardown and a new start, so the settings have to come back from storage rather
		// than from the open activity.
		ctl.pause().stop().destroy();
		start(null);
		// Reads the pool's properties field by reflection to see what the new start handed to it.
		Properties p = ReflectionHelpers.getField(DownloadPool.getPool(), "properties");
		assertEquals("1000 60000 1048576", p.getProperty("int_connect_timeout") + " " + p.getProperty("int_read_timeout") + " " + p.getProperty("int_buffer_size"));
		activity.findViewById(R.id.settings).performClick();
		d = ShadowDialog.getLatestDialog();
		for (int i = 0; i < 4; i++)
			assertEquals(good[i], ((EditText) d.findViewById(ids[i])).getText().toString());
		assertTrue(((CheckBox) d.findViewById(R.id.settings_sounds)).isChecked());
	}

	/**
	 * Pauses a range-capable download from the row button once part 1 has an offset, then resumes
	 * it from the same button through to a complete file.
	 */
	@Test
	public void rowButtonPausesAndResumesWithTheOffsetsWhenTheServerTakesRanges() throws Exception {
		start(null);
		slow("/big.bin");
		String url = server.url("/big.bin");
		add(url, null);
		// An offset above 0 means part 1 has written bytes, so there is something to resume from.
		await(() -> find(url).getOffset1() > 0);
		View row = row(url);
		assertEquals(R.drawable.download_active, resId(row, R.id.status));
		assertEquals(View.VISIBLE, row.findViewById(R.id.progress).getVisibility());
		assertEquals(R.drawable.action_pause, resId(row, R.id.action));
		row.findViewById(R.id.action).performClick();
		assertEquals("Pausing 'big.bin'...", toast());
		await(() -> "Download paused".equals(notice(url)));
		assertEquals("0 active | 1 paused | 0 error | 0 completed", stats());
		assertTrue(text(row(url), R.id.details).startsWith("Paused | "));
		// Speeds up the server so the resumed download ends well within await's 20 s limit.
		server.throttleMillis = 1;
		row(url).findViewById(R.id.action).performClick();
		assertEquals("Resuming 'big.bin'...", toast());
		await(() -> "Download completed".equals(notice(url)));
		assertArrayEquals(TestWebServer.data(BIG), Files.readAllBytes(new File(folder, "big.bin").toPath()));
	}

	/**
	 * Without ranges a pause cannot be resumed, so the second pick from the menu restarts at byte
	 * 0 and still produces the whole file.
	 */
	@Test
	public void itemMenuPausesAndResumesFromTheStartWithoutRanges() throws Exception {
		start(null);
		slow("/stream.bin").noRanges();
		String url = server.url("/stream.bin");
		add(url, null);
		// Waits for a progress notification, which contains %, so the stream is running when it is
		// paused.
		await(() -> notice(url) != null && notice(url).contains("%"));
		menu(url, 0);
		assertEquals("Pausing 'stream.bin'...", toast());
		await(() -> "Download paused".equals(notice(url)));
		server.throttleMillis = 1;
		menu(url, 0);
		assertEquals("Cannot resume 'stream.bin', starting from beginning...", toast());
		await(() -> "Download completed".equals(notice(url)));
		assertArrayEquals(TestWebServer.data(BIG), Files.readAllBytes(new File(folder, "stream.bin").toPath()));
	}

	/**
	 * A 404 puts the row in error with a resume icon, and once the file exists the row button
	 * restarts it. Aborting a paused download from the menu then removes both its row and its
	 * partial file.
	 */
	@Test
	public void errorRestartsFromTheRowAndAbortDeletesThePausedFile() throws Exception {
		start(null);
		String late = server.url("/late.bin");
		add(late, null);
		await(() -> stats().contains("1 error"));
		assertEquals("Download error (Host returned status 404)", notice(late));
		assertEquals(R.drawable.action_resume, resId(row(late), R.id.action));
		// The resource is registered only now, so the first request got a 404 and the restart
		// succeeds.
		server.put("/late.bin", new byte[100_000]);
		row(late).findViewById(R.id.action).performClick();
		assertEquals("Restarting...", toast());
		await(() -> "Download completed".equals(notice(late)));

		slow("/big.bin");
		String url = server.url("/big.bin");
		add(url, null);
		await(() -> find(url).getOffset1() > 0);
		menu(url, 0);
		await(() -> "Download paused".equals(notice(url)));
		assertTrue(new File(folder, "big.bin").exists());
		menu(url, 1);
		assertEquals("Cleaned file 'big.bin'", toast());
		assertFalse(new File(folder, "big.bin").exists());
		assertNull(find(url));
		// Only the late.bin completion is still counted after the abort.
		assertEquals("0 active | 0 paused | 0 error | 1 completed", stats());
	}

	/**
	 * Completes one download with a matching MD5 and one with a wrong MD5, then checks the details
	 * dialog: its values, computing and copying the MD5, and the delete, open and clear buttons.
	 */
	@Test
	public void detailsDialogShowsValuesComputesMd5AndOpensClearsDeletes() throws Exception {
		start(null);
		byte[] body = TestWebServer.data(100_000);
		server.put("/ok.txt", body);
		server.put("/bad.txt", body);
		// HexFormat gives lowercase hex, the form the calculated-MD5 field shows.
		String md5 = java.util.HexFormat.of().formatHex(java.security.MessageDigest.getInstance("MD5").digest(body));
		String ok = server.url("/ok.txt"), bad = server.url("/bad.txt"), wrong = "0123456789abcdef0123456789abcdef";
		add(ok, md5.toUpperCase()); // a right checksum typed in upper case counts as a match
		add(bad, wrong);
		await(() -> "Download completed and integrity verified".equals(notice(ok)) && "Download completed, but integrity check failed".equals(notice(bad)));
		ClipboardManager cm = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);

		row(bad).findViewById(R.id.action).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		View v = d.getWindow().getDecorView();
		// 97.7 kB is 100,000 / 1024, rounded to one decimal.
		assertEquals("bad.txt " + folder.getPath() + " 97.7 kB " + wrong, text(v, R.id.details_filename) + " " + text(v, R.id.details_folder) + " " + text(v, R.id.details_size) + " " + text(v, R.id.details_expectedmd5));
		TextView calc = d.findViewById(R.id.details_calculatedmd5);
		d.findViewById(R.id.details_md5).performClick();
		await(() -> md5.equals(calc.getText().toString()));
		// Opaque red for a mismatch with the expected MD5; the match below shows green.
		assertEquals(0xffff0000, calc.getCurrentTextColor());
		assertEquals(md5, cm.getPrimaryClip().getItemAt(0).getText().toString());
		assertEquals("MD5 checksum copied to clipboard", toast());
		d.findViewById(R.id.details_delete).performClick();
		idle();
		assertEquals("Deleted file 'bad.txt'", toast());
		assertFalse(new File(folder, "bad.txt").exists());
		assertNull(find(bad));

		row(ok).findViewById(R.id.action).performClick();
		d = ShadowDialog.getLatestDialog();
		assertEquals(0xff00ff00, ((TextView) d.findViewById(R.id.details_calculatedmd5)).getCurrentTextColor());
		// The field already shows the matching value, so the end of the new calculation is
		// detected by an extra toast rather than by a change of text.
		int toasts = ShadowToast.shownToastCount();
		d.findViewById(R.id.details_md5).performClick();
		await(() -> ShadowToast.shownToastCount() > toasts);
		assertEquals(0xff00ff00, ((TextView) d.findViewById(R.id.details_calculatedmd5)).getCurrentTextColor());
		d.findViewById(R.id.details_open).performClick();
		idle();
		Intent open = shadowOf(activity).getNextStartedActivity();
		// Open sends ACTION_VIEW for a file URI, with the MIME type taken from the .txt name.
		assertEquals(Intent.ACTION_VIEW + " " + android.net.Uri.fromFile(new File(folder, "ok.txt")) + " text/plain", open.getAction() + " " + open.getData() + " " + open.getType());
		row(ok).findViewById(R.id.action).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.details_clear).performClick();
		idle();
		assertNull(find(ok));
		// Clear removes the row but keeps the file, unlike delete.
		assertTrue(new File(folder, "ok.txt").exists());
		assertEquals("0 active | 0 paused | 0 error | 0 completed", stats());
	}

	/**
	 * Loops twice over a protected URL. The first round cancels the credentials dialog; the second
	 * submits user and secret, and the download then finishes.
	 */
	@Test
	public void unauthorizedAsksForCredentialsCancelRemovesSubmitDownloads() throws Exception {
		start(null);
		byte[] body = TestWebServer.data(100_000);
		server.put("/p/s.bin", body).auth("user", "secret");
		String url = server.url("/p/s.bin");
		for (boolean submit : new boolean[] {false, true}) {
			add(url, null);
			// Waits for a dialog that has the auth_host field, which tells it apart from the add
			// dialog opened just before.
			await(() -> ShadowDialog.getLatestDialog().isShowing() && ShadowDialog.getLatestDialog().findViewById(R.id.auth_host) != null);
			Dialog d = ShadowDialog.getLatestDialog();
			assertEquals("127.0.0.1", text(d.getWindow().getDecorView(), R.id.auth_host));
			type(d, R.id.auth_username, "user");
			type(d, R.id.auth_password, "secret");
			if (!submit) {
				// another download ending while the dialog is open counts the waiting row as active
				server.put("/p/free.bin", body);
				add(server.url("/p/free.bin"), null);
				await(() -> stats().equals("1 active | 0 paused | 0 error | 1 completed"));
			}
			d.findViewById(submit ? R.id.auth_submit : R.id.auth_cancel).performClick();
			idle();
			assertFalse(d.isShowing());
			if (!submit) {
				// Cancel removes the row, and the stats no longer count the waiting entry.
				assertNull(find(url));
				assertEquals("0 active | 0 paused | 0 error | 1 completed", stats());
			}
		}
		await(() -> "Download completed".equals(notice(url)));
		assertArrayEquals(body, Files.readAllBytes(new File(folder, "s.bin").toPath()));
	}

	/**
	 * Shares two URLs, one at start and one to the running instance. Both complete and a repeated
	 * share is refused. After a restart both are shared again and take the newly set folder.
	 */
	@Test
	public void sharedUrlIsDownloadedAlsoByARunningInstanceAndADuplicateRefused() throws Exception {
		byte[] body = TestWebServer.data(200_000);
		server.put("/one.bin", body);
		server.put("/two.bin", body);
		server.throttleMillis = 100;
		Intent share = send(server.url("/one.bin"));
		// Checks that the manifest routes a text/plain ACTION_SEND to this activity.
		assertEquals(AndroidDMActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(share, 0).activityInfo.name);
		start(share);
		ctl.newIntent(send(server.url("/two.bin")));
		idle();
		// At 100 ms per block, /two.bin is still downloading, so sharing it again gives the
		// duplicate toast.
		ctl.newIntent(send(server.url("/two.bin")));
		assertEquals("Download already exists for the selected URL, please complete it first", toast());
		await(() -> stats().endsWith("2 completed"));
		assertEquals(2, list.getCount());
		assertArrayEquals(body, Files.readAllBytes(new File(folder, "one.bin").toPath()));
		assertArrayEquals(body, Files.readAllBytes(new File(folder, "two.bin").toPath()));

		// shared again, at the next start and to the running instance, with another folder set
		File other = tmp.newFolder();
		RuntimeEnvironment.getApplication().getSharedPreferences("AndroidDM", 0).edit().putString("DownloadFolder", other.getPath()).commit();
		ctl.pause().stop().destroy();
		start(send(server.url("/one.bin")));
		ctl.newIntent(send(server.url("/two.bin")));
		idle();
		// Completed URLs shared again keep a single row each, which now points to the new folder.
		assertEquals(2, list.getCount());
		assertEquals(other.getPath(), find(server.url("/one.bin")).getFolder());
		assertEquals(other.getPath(), find(server.url("/two.bin")).getFolder());
	}

	/**
	 * Adding a completed URL again with another folder, a new name and no MD5 reuses its row and
	 * replaces those values.
	 */
	@Test
	public void aUrlAddedAgainKeepsItsRowWithTheNewFolderNameAndMd5() throws Exception {
		start(null);
		byte[] body = TestWebServer.data(100_000);
		server.put("/x.bin", body);
		String url = server.url("/x.bin");
		add(url, java.util.HexFormat.of().formatHex(java.security.MessageDigest.getInstance("MD5").digest(body)));
		// COMPLETE_MD5OK now and plain COMPLETED after the re-add show that the new run dropped
		// the MD5.
		await(() -> status(url) == DLObject.STATUS_COMPLETE_MD5OK);
		File other = tmp.newFolder();
		activity.findViewById(R.id.add).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		type(d, R.id.add_url, url);
		type(d, R.id.add_folder, other.getPath());
		type(d, R.id.add_filename, "y.bin");
		d.findViewById(R.id.add_start).performClick();
		idle();
		await(() -> status(url) == DLObject.STATUS_COMPLETED);
		DLObject o = find(url);
		assertEquals(1, list.getCount());
		assertEquals(other.getPath() + " y.bin null", o.getFolder() + " " + o.getFilename() + " " + o.getMd5());
		assertArrayEquals(body, Files.readAllBytes(new File(other, "y.bin").toPath()));
	}

	/**
	 * With nothing active, back finishes at once. While a download is in progress it asks first,
	 * and only back_yes finishes the activity.
	 */
	@Test
	public void backAsksWhileADownloadIsActive() throws Exception {
		start(null);
		activity.onBackPressed();
		assertTrue(activity.isFinishing());

		start(null);
		slow("/big.bin");
		String url = server.url("/big.bin");
		add(url, null);
		await(() -> status(url) == DLObject.STATUS_INPROGRESS);
		activity.onBackPressed();
		ShadowDialog.getLatestDialog().findViewById(R.id.back_no).performClick();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertFalse(activity.isFinishing());
		activity.onBackPressed();
		ShadowDialog.getLatestDialog().findViewById(R.id.back_yes).performClick();
		assertTrue(activity.isFinishing());
	}

	/**
	 * Leaving saves the completed download and the one in progress as paused. The next start
	 * restores both and resumes the big one to a whole file.
	 */
	@Test
	public void leavingPausesAndSavesStartedDownloadsAndTheNextStartRestoresThem() throws Exception {
		start(null);
		server.put("/done.bin", new byte[100_000]);
		add(server.url("/done.bin"), null);
		await(() -> stats().endsWith("1 completed"));
		slow("/big.bin");
		String url = server.url("/big.bin");
		add(url, null);
		await(() -> find(url).getOffset1() > 0);
		// Destroying the activity while big.bin runs pauses it, so it is saved as paused with its
		// offsets.
		ctl.pause().stop().destroy();
		assertEquals("Saved state for 2 download(s)", toast());

		start(null);
		assertEquals("Restored state for 2 download(s)", toast());
		assertEquals("0 active | 1 paused | 0 error | 1 completed", stats());
		// The restored row still has its part 1 offset, so the resume continues from there instead
		// of starting over.
		assertTrue(find(url).getOffset1() > 0);
		server.throttleMillis = 1;
		row(url).findViewById(R.id.action).performClick();
		assertEquals("Resuming 'big.bin'...", toast());
		await(() -> "Download completed".equals(notice(url)));
		assertArrayEquals(TestWebServer.data(BIG), Files.readAllBytes(new File(folder, "big.bin").toPath()));
	}
}
