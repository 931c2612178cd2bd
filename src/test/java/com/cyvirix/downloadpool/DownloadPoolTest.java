package com.cyvirix.downloadpool;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

public class DownloadPoolTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	TestWebServer server;
	DownloadPool pool;
	final List<String> events = new CopyOnWriteArrayList<>();

	@Before
	public void setUp() throws Exception {
		server = new TestWebServer();
		pool = DownloadPool.getPool();
		pool.registerDownloadCallback(new DownloadCallback() {
			public void onDownloadFileInfoConfirmed(String url, String name, boolean resumable, long size, boolean altered) {
				events.add("info " + name + " " + size + " " + altered);
			}
			public void onDownloadPaused(String url) {
				events.add("paused");
			}
			public void onDownloadAuthenticationRequired(String url) {
				events.add("auth");
			}
			public void onDownloadProgressChanged(String url, long transferred, long size, long speed) {
			}
			public void onDownloadCompleted(String url) {
				events.add("completed");
			}
			public void onDownloadMD5Passed(String url, String expectedMD5, String calculatedMD5) {
				events.add("md5 passed");
			}
			public void onDownloadMD5Failed(String url, String expectedMD5, String calculatedMD5) {
				events.add("md5 failed");
			}
			public void onDownloadError(String url, String info) {
				events.add("error " + info);
			}
		});
		pool.registerDownloadPartCallback(new DownloadPartCallback() {
			public void onDownloadPartProgressChanged(String url, int threadID, long transferred, long size, long speed) {
			}
			public void onDownloadPartCompleted(String url, int threadID) {
				events.add("part " + threadID);
			}
			public void onDownloadPartError(String url, int threadID, String info) {
				events.add("part error " + threadID);
			}
		});
	}

	@After
	public void tearDown() {
		pool.closePoolNow();
		server.stop();
	}

	@Test
	public void downloadsAFileInPartsFromAServerThatHonoursRanges() throws Exception {
		byte[] body = TestWebServer.data(300_000);
		server.put("/files/data.bin", body);
		File folder = tmp.newFolder();

		pool.addDownload(server.url("/files/data.bin"), folder.getPath(), null, false, null, null, null)
				.get(30, TimeUnit.SECONDS);

		assertArrayEquals(body, Files.readAllBytes(new File(folder, "data.bin").toPath()));
		assertTrue(events.toString(), events.contains("completed"));
		assertTrue(events.toString(), events.get(0).startsWith("info data.bin 300000"));
	}
}
