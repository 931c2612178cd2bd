/*
 * Drives the shared DownloadPool against a local TestWebServer, then checks the files on disk and
 * the callback events in the order they arrived. setUp turns each milestone callback into a string
 * in events, and keeps each part's last progress in parts keyed by part number, so one assertion
 * can compare a whole sequence. Every test blocks on the Future returned by addDownload or
 * resumeDownload. tearDown stops the pool with closePoolNow before stopping the server.
 */
package com.cyvirix.downloadpool;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.math.BigInteger;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class DownloadPoolTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	TestWebServer server;
	DownloadPool pool;
	/**
	 * The pool calls back while the test thread is blocked on a Future, so events uses a list that
	 * other threads can append to safely.
	 */
	final List<String> events = new CopyOnWriteArrayList<>();
	/** The last transferred/size that each part reported. */
	final Map<Integer, String> parts = new ConcurrentSkipListMap<>();

	@Before
	public void setUp() throws Exception {
		server = new TestWebServer();
		pool = DownloadPool.getPool();
		pool.registerDownloadCallback(new DownloadCallback() {
			public void onDownloadFileInfoConfirmed(String url, String name, boolean altered, long size, boolean resumable) {
				events.add("info " + name + " " + altered + " " + size + " " + resumable);
			}
			public void onDownloadPaused(String url) {
				events.add("paused");
			}
			public void onDownloadAuthenticationRequired(String url) {
				events.add("auth");
			}
			// Progress is not recorded as an event, so events holds only milestones with a fixed
			// order.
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
			public void onDownloadPartProgressChanged(String url, int part, long transferred, long size, long speed) {
				parts.put(part, transferred + "/" + size);
			}
			public void onDownloadPartCompleted(String url, int part) {
				events.add("part " + part);
			}
			public void onDownloadPartError(String url, int part, String info) {
				events.add("part error " + part);
			}
		});
	}

	@After
	public void tearDown() {
		pool.closePoolNow();
		server.stop();
	}

	void get(String path, File folder, String name) throws Exception {
		// A plain download with no overwrite, no expected MD5 and no credentials. A wait longer
		// than 30 seconds fails the test with a TimeoutException.
		pool.addDownload(server.url(path), folder.getPath(), name, false, null, null, null).get(30, TimeUnit.SECONDS);
	}

	static byte[] read(File folder, String name) throws Exception {
		return Files.readAllBytes(new File(folder, name).toPath());
	}

	/**
	 * 300,000 bytes from a server that honours ranges are split into four parts of 75,000 bytes
	 * each. The info event comes first, then the four part completions in any order, then
	 * completed on its own.
	 */
	@Test
	public void downloadsAFileInPartsFromAServerThatHonoursRanges() throws Exception {
		byte[] body = TestWebServer.data(300_000);
		server.put("/data.bin", body);
		File folder = tmp.newFolder();

		get("/data.bin", folder, null);

		assertArrayEquals(body, read(folder, "data.bin"));
		// The fields are name, altered, size and resumable. altered is false because data.bin did
		// not clash with an existing file.
		assertEquals("info data.bin false 300000 true", events.get(0));
		// Compared as a set, since the parts run at the same time and may finish in any order.
		assertEquals(new HashSet<>(Arrays.asList("part 1", "part 2", "part 3", "part 4")), new HashSet<>(events.subList(1, 5)));
		assertEquals("[completed]", events.subList(5, events.size()).toString());
		assertEquals("{1=75000/75000, 2=75000/75000, 3=75000/75000, 4=75000/75000}", parts.toString());
	}

	/**
	 * noRanges and noLength each force a single streamed transfer. cut sends about half the body
	 * and then stalls, so with a 1000 ms read timeout the pool gives up and reports the shortfall.
	 */
	@Test
	public void streamsFromAServerWithoutRangesWithAndWithoutLength() throws Exception {
		byte[] body = TestWebServer.data(100_000);
		server.put("/a.bin", body).noRanges();
		server.put("/b.bin", body).noLength();
		server.put("/c.bin", body).cut();
		server.put("/d.bin", body).noLength().cut();
		server.put("/e.bin", body).noRanges();
		File folder = tmp.newFolder();
		// A 150,000-byte file is already in place, longer than the 100,000 bytes that will arrive.
		Files.write(new File(folder, "e.bin").toPath(), new byte[150_000]);

		get("/a.bin", folder, null);
		get("/b.bin", folder, null);
		pool.addDownload(server.url("/e.bin"), folder.getPath(), null, true, null, null, null).get(30, TimeUnit.SECONDS);
		// Set only after the good downloads, so that only the two cut resources run into the
		// shorter read timeout.
		pool.setProperty("int_read_timeout", 1000);
		get("/c.bin", folder, null);
		get("/d.bin", folder, null);

		assertArrayEquals(body, read(folder, "a.bin"));
		assertArrayEquals(body, read(folder, "b.bin"));
		// overwritten, not only written over its first bytes
		assertArrayEquals(body, read(folder, "e.bin"));
		// Without a length, the size is -1 both in the info event and in the error text. resumable
		// is false for every server that ignores ranges.
		assertEquals("[info a.bin false 100000 false, completed, info b.bin false -1 false, completed, info e.bin false 100000 false, completed, "
				+ "info c.bin false 100000 false, error server did not return expected number of bytes (100000), "
				+ "info d.bin false -1 false, error server did not return expected number of bytes (-1)]", events.toString());
	}

	/**
	 * A matching expected MD5 passes and one with its first digit changed fails. Upper-case input
	 * passes whether the file is fetched in parts or streamed.
	 */
	@Test
	public void checksTheMD5() throws Exception {
		byte[] body = TestWebServer.data(5000);
		server.put("/m.bin", body);
		// Formats the digest as 32 zero-padded lowercase hex digits, so a digest that begins with
		// a zero byte still matches DownloadPool.MD5.
		String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(body)));
		File folder = tmp.newFolder();

		pool.addDownload(server.url("/m.bin"), folder.getPath(), null, true, md5, null, null).get(30, TimeUnit.SECONDS);
		// Replacing the first character with x guarantees a mismatch, so this run must report md5
		// failed.
		pool.addDownload(server.url("/m.bin"), folder.getPath(), null, true, "x" + md5.substring(1), null, null).get(30, TimeUnit.SECONDS);
		// upper case, in parts and streamed
		server.put("/s.bin", body).noRanges();
		pool.addDownload(server.url("/m.bin"), folder.getPath(), null, true, md5.toUpperCase(), null, null).get(30, TimeUnit.SECONDS);
		pool.addDownload(server.url("/s.bin"), folder.getPath(), null, true, md5.toUpperCase(), null, null).get(30, TimeUnit.SECONDS);

		assertEquals(md5, DownloadPool.MD5(new File(folder, "m.bin")));
		// Only md5 events are kept, since info and completed events come between them.
		assertEquals("[md5 passed, md5 failed, md5 passed, md5 passed]", events.stream().filter(e -> e.startsWith("md5")).toList().toString());
	}

	/**
	 * Covers names from Content-Disposition, from the URL path (query dropped, percent-escapes
	 * decoded) and from the caller (used verbatim). It also covers a clash that is renamed and a
	 * header name of .. that is refused.
	 */
	@Test
	public void namesTheFileFromTheServerTheUrlOrTheCaller() throws Exception {
		byte[] body = TestWebServer.data(1000);
		server.put("/cd", body).disposition("header.txt");
		server.put("/q.bin", body);
		server.put("/dots", body).disposition("..");
		server.put("/C++ Primer.bin", body);
		server.put("/get.bin", body);
		File folder = tmp.newFolder();

		get("/cd", folder, null);
		get("/q.bin?x=1&y=2", folder, null);
		// a name the caller gives is not decoded, one from the URL is
		get("/q.bin", folder, "given+1%2B.txt");
		get("/C%2B%2B%20Primer.bin", folder, null);
		get("/q.bin", folder, null);
		get("/dots", folder, null);
		get("/get.bin?from=/home", folder, null);

		assertArrayEquals(body, read(folder, "header.txt"));
		// get.bin shows the query is removed before the last slash is taken; otherwise the slash
		// in from=/home would yield home.
		assertEquals("[C++ Primer.bin, get.bin, given+1%2B.txt, header.txt, q.bin, q_1.bin]", new TreeSet<>(Arrays.asList(folder.list())).toString());
		// The second plain q.bin download found q.bin already there, so it got q_1.bin and
		// reported altered as true.
		assertTrue(events.toString(), events.contains("info q_1.bin true 1000 true"));
		// The .. name from the header ends in this error event instead of a file.
		assertTrue(events.toString(), events.contains("error Invalid filename .."));
	}

	/**
	 * The missing nested folder a/b is created together with its parent. With
	 * boolean_create_folders false, the missing folder c stays absent and the error names it.
	 */
	@Test
	public void createsAMissingFolderUnlessForbidden() throws Exception {
		server.put("/f.bin", TestWebServer.data(10));
		File folder = new File(tmp.getRoot(), "a/b");
		File refused = new File(tmp.getRoot(), "c");

		get("/f.bin", folder, null);
		pool.setProperty("boolean_create_folders", false);
		get("/f.bin", refused, null);

		assertTrue(new File(folder, "f.bin").exists());
		assertFalse(refused.exists());
		assertEquals("error Folder " + refused + " does not exist", events.get(events.size() - 1));
	}

	/**
	 * Covers a refused connection, a 404 and a 401 without credentials, then the same protected
	 * URL with credentials, then a part callback that throws.
	 */
	@Test
	public void reportsErrorsAndAsksForCredentials() throws Exception {
		byte[] body = TestWebServer.data(1000);
		server.put("/secret.bin", body).auth("user", "secret");
		File folder = tmp.newFolder();
		int closedPort;
		// Port 0 gets a free port, and closing the socket at once leaves nothing listening there,
		// so the connection is refused.
		try (ServerSocket s = new ServerSocket(0)) {
			closedPort = s.getLocalPort();
		}

		pool.addDownload("http://127.0.0.1:" + closedPort + "/x.bin", folder.getPath(), null, false, null, null, null).get(30, TimeUnit.SECONDS);
		get("/missing.bin", folder, null);
		get("/secret.bin", folder, null);
		// The last two arguments are the user and password that the server's Basic check expects.
		pool.addDownload(server.url("/secret.bin"), folder.getPath(), null, false, null, "user", "secret").get(30, TimeUnit.SECONDS);

		// Only the first three events are compared, because the successful retry adds more events
		// after them.
		assertEquals("[error Error connecting to host, error Host returned status 404, auth]", events.subList(0, 3).toString());
		assertArrayEquals(body, read(folder, "secret.bin"));
		assertTrue(pool.isCompleted(server.url("/secret.bin")));

		// a part that ends in a runtime exception fails the whole download
		server.put("/p.bin", body);
		// From here on, a completed part throws out of the callback instead of being recorded.
		pool.registerDownloadPartCallback(new DownloadPartCallback() {
			public void onDownloadPartProgressChanged(String url, int part, long transferred, long size, long speed) {
			}
			public void onDownloadPartCompleted(String url, int part) {
				throw new IllegalStateException("part " + part);
			}
			public void onDownloadPartError(String url, int part, String info) {
			}
		});
		get("/p.bin", folder, null);
		assertTrue(pool.isError(server.url("/p.bin")));
		// The error info is the exception's toString: the class name, then the message.
		assertEquals("error java.lang.IllegalStateException: part 1", events.get(events.size() - 1));
	}

	/**
	 * Pauses a throttled 2,000,000-byte download once all four parts have reported progress. It
	 * then resumes with each part's last reported count as its offset and checks that exactly the
	 * remaining ranges are requested.
	 */
	@Test
	public void resumesAPausedDownloadFromThePartOffsets() throws Exception {
		byte[] body = TestWebServer.data(2_000_000);
		server.put("/big.bin", body);
		// At 10 ms per 8 KiB block, a 500,000-byte part takes about 61 blocks, roughly 0.6 s,
		// which leaves time to pause in the middle of a part.
		server.throttleMillis = 10;
		String url = server.url("/big.bin");
		File folder = tmp.newFolder();

		Future<String> f = pool.addDownload(url, folder.getPath(), null, false, null, null, null);
		// Polls every 5 ms, up to about 15 s, until parts holds an entry for each of the four
		// parts.
		for (int i = 0; i < 3000 && parts.size() < 4; i++)
			Thread.sleep(5);
		pool.pauseDownload(url);
		f.get(30, TimeUnit.SECONDS);
		long[] offsets = new long[5];
		// offsets is indexed by part number, so index 0 stays unused.
		parts.forEach((part, p) -> offsets[part] = Long.parseLong(p.split("/")[0]));
		server.throttleMillis = 0;
		// Cleared so that ranges holds only the new probe and the resumed part requests.
		server.ranges.clear();
		// body.length is passed as the known size, followed by the offsets of parts 1 to 4 in
		// order.
		pool.resumeDownload(url, folder.getPath(), "big.bin", null, body.length, offsets[1], offsets[2], offsets[3], offsets[4], null, null).get(30, TimeUnit.SECONDS);

		assertTrue(events.toString(), events.contains("paused"));
		// the probe, then each part from its saved offset to its end
		Set<String> asked = new HashSet<>(Arrays.asList("bytes=0-0"));
		for (int part = 1; part <= 4; part++) {
			// Every offset lies strictly inside its part, so the pause happened mid-part and the
			// resume really skips bytes.
			assertTrue(offsets[part] > 0 && offsets[part] < 500_000);
			// Part 2 with offset 1,000 expects bytes=501000-999999: its start of 500,000 plus the
			// offset, through its inclusive end.
			asked.add("bytes=" + ((part - 1) * 500_000 + offsets[part]) + "-" + (part * 500_000 - 1));
		}
		assertEquals(asked, new HashSet<>(server.ranges));
		assertArrayEquals(body, read(folder, "big.bin"));
		assertEquals("completed", events.get(events.size() - 1));
	}

	/**
	 * closePool lets a running download finish, and a later getPool returns a new pool.
	 * closePoolNow returns with the download done, the file short and the URL marked as an error.
	 */
	@Test
	public void closePoolLetsDownloadsFinishAndClosePoolNowStopsThem() throws Exception {
		byte[] body = TestWebServer.data(2_000_000);
		server.put("/big.bin", body);
		server.put("/slow.bin", body);
		File folder = tmp.newFolder();

		Future<String> finishing = pool.addDownload(server.url("/big.bin"), folder.getPath(), null, false, null, null, null);
		pool.closePool();
		finishing.get(30, TimeUnit.SECONDS);
		assertArrayEquals(body, read(folder, "big.bin"));

		DownloadPool next = DownloadPool.getPool();
		assertNotSame(pool, next);
		server.throttleMillis = 10;
		Future<String> stopped = next.addDownload(server.url("/slow.bin"), folder.getPath(), null, false, null, null, null);
		// At 10 ms per block, 300 ms covers about 30 blocks of 8 KiB per part, under 1,000,000
		// bytes in all, so the download is still midway when stopped.
		Thread.sleep(300);
		next.closePoolNow();
		// Checked straight away, so closePoolNow must have left the Future done by the time it
		// returned.
		assertTrue(stopped.isDone());
		assertTrue(new File(folder, "slow.bin").length() < body.length);
		assertTrue(next.isError(server.url("/slow.bin")));
	}
}
