package com.tt.android.dm.view;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import com.cyvirix.downloadpool.DownloadPool;
import com.cyvirix.downloadpool.TestWebServer;
import com.tt.android.dm.model.DLObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AndroidDMActivityTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	TestWebServer server;
	AndroidDMActivity activity;

	@Before
	public void setUp() throws Exception {
		server = new TestWebServer();
		activity = Robolectric.buildActivity(AndroidDMActivity.class).setup().get();
	}

	@After
	public void tearDown() {
		DownloadPool.getPool().closePoolNow();
		server.stop();
	}

	/** Runs the main looper until the condition holds, for at most 20 seconds. */
	static void await(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	@Test
	public void downloadAddedThroughTheAddDialogCompletesInTheList() throws Exception {
		byte[] body = TestWebServer.data(200_000);
		server.put("/a/file.bin", body);
		File folder = tmp.newFolder();

		activity.findViewById(R.id.add).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.add_url)).setText(server.url("/a/file.bin"));
		((EditText) dialog.findViewById(R.id.add_folder)).setText(folder.getPath());
		dialog.findViewById(R.id.add_start).performClick();

		ListView list = activity.findViewById(R.id.filelist);
		await(() -> list.getCount() == 1 && ((DLObject) list.getItemAtPosition(0)).getStatus() == 3);
		assertEquals("file.bin", ((DLObject) list.getItemAtPosition(0)).getFilename());
		assertArrayEquals(body, Files.readAllBytes(new File(folder, "file.bin").toPath()));
	}
}
