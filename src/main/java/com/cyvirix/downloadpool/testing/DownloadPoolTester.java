/*
 * Exercises DownloadPool end to end under JUnit. Each test queues one URL, blocks on the returned
 * Future, then asserts the pool status (isCompleted or isError) together with the file written
 * under TARGET_DIR, checking its exact size and in some tests its MD5. The instance also serves as
 * both callback types and prints every event, so the console shows progress while the assertions
 * decide pass or fail. An exception thrown while waiting becomes a failed assertion.
 */
package com.cyvirix.downloadpool.testing;

import com.cyvirix.downloadpool.DownloadCallback;
import com.cyvirix.downloadpool.DownloadPartCallback;
import com.cyvirix.downloadpool.DownloadPool;

import java.io.File;
import java.util.concurrent.Future;

import junit.framework.Assert;

import org.junit.Before;
import org.junit.Test;

public class DownloadPoolTester implements DownloadCallback, DownloadPartCallback {
	
	/**
	 * Static because JUnit creates a new instance for each test method; setUp fetches it before
	 * every test, so no test depends on testGetPool having run first or on the pool being open.
	 */
	private static DownloadPool dp;
	/**
	 * Only counter2 has an explicit initializer; counter1 gets the int default of 0. Both are
	 * instance fields, so they restart at zero for every test.
	 */
	private int counter1, counter2 = 0;
	/**
	 * Expected files are always built from this directory plus a file name, so it must match the
	 * directory passed to addDownload.
	 */
	private static String TARGET_DIR = "/temp/dl";

	@Before
	public void setUp() {
		// a new pool after testClosePoolNow, the same one otherwise
		testGetPool();
	}

	@Test
	public void testGetPool() {
		dp = DownloadPool.getPool();
		// The callbacks go to the instance running the test, so the counters it prints are its own.
		dp.registerDownloadCallback(this);
		dp.registerDownloadPartCallback(this);
		Assert.assertTrue(dp != null);
	}
	
	@Test
	public void test1BDownload() {
		String url = "http://localhost:8080/android-dm/1-b-test-file.bin";
		// The third argument is null here, and the file is then expected under the URL's last path
		// segment, as the File below shows. The fifth argument, an expected MD5, is also null.
		Future<String> future = dp.addDownload(url, TARGET_DIR, null, true, null, null, null);
		try {
			// get blocks until the download task ends, and its String result is ignored. If the
			// wait is interrupted or the task fails, the catch below fails the test.
			future.get();
			File file = new File(TARGET_DIR, "1-b-test-file.bin");
			// Checks three things: the pool reports the URL complete, the file exists, and it
			// holds exactly 1 byte.
			Assert.assertTrue(dp.isCompleted(url) && file.exists() && file.length() == 1);
		} catch (Exception e) {
			Assert.assertTrue(false);
		}
	}
	
	@Test
	public void test1kBDownload() {
		String url = "http://localhost:8080/android-dm/1-kb-test-file.bin";
		Future<String> future = dp.addDownload(url, TARGET_DIR, null, true, null, null, null);
		try {
			future.get();
			File file = new File(TARGET_DIR, "1-kb-test-file.bin");
			// 1024 bytes is 1 KiB.
			Assert.assertTrue(dp.isCompleted(url) && file.exists() && file.length() == 1024);
		} catch (Exception e) {
			Assert.assertTrue(false);
		}
	}
	
	@Test
	public void test1MBDownload() {
		String url = "http://localhost:8080/android-dm/1-mb-test-file.bin";
		Future<String> future = dp.addDownload(url, TARGET_DIR, null, true, null, null, null);
		try {
			future.get();
			File file = new File(TARGET_DIR, "1-mb-test-file.bin");
			// 1048576 is 1024 × 1024 bytes, one MiB.
			Assert.assertTrue(dp.isCompleted(url) && file.exists() && file.length() == 1048576);
		} catch (Exception e) {
			Assert.assertTrue(false);
		}
	}
	
	@Test
	public void testLittleOver2GBDownload() {
		String url = "http://localhost:8080/android-dm/2-gb-test-file.bin";
		Future<String> future = dp.addDownload(url, TARGET_DIR, null, true, null, null, null);
		try {
			future.get();
			File file = new File(TARGET_DIR, "2-gb-test-file.bin");
			// 2147483649 is 2^31 + 1, two more than Integer.MAX_VALUE, so the literal needs the L
			// suffix and the size cannot be held in an int.
			Assert.assertTrue(dp.isCompleted(url) && file.exists() && file.length() == 2147483649L);
		} catch (Exception e) {
			Assert.assertTrue(false);
		}
	}
	
	@Test
	public void test1BDownloadWithMD5() {
		String url = "http://localhost:8080/android-dm/1-b-test-file.bin";
		// The same hex string passed as the expected MD5 is compared below with the hash
		// DownloadPool.MD5 computes from the saved file.
		Future<String> future = dp.addDownload(url, TARGET_DIR, null, true, "93b885adfe0da089cdf634904fd59f71", null, null);
		try {
			future.get();
			File file = new File(TARGET_DIR, "1-b-test-file.bin");
			Assert.assertTrue(dp.isCompleted(url) && file.exists() && file.length() == 1 && DownloadPool.MD5(file).equals("93b885adfe0da089cdf634904fd59f71"));
		} catch (Exception e) {
			Assert.assertTrue(false);
		}
	}
	
	@Test
	public void test1kBDownloadWithMD5() {
		String url = "http://localhost:8080/android-dm/1-kb-test-file.bin";
		Future<String> future = dp.addDownload(url, TARGET_DIR, null, true, "0f343b0931126a20f133d67c2b018a3b", null, null);
		try {
			future.get();
			File file = new File(TARGET_DIR, "1-kb-test-file.bin");
			Assert.assertTrue(dp.isCompleted(url) && file.exists() && file.length() == 1024 && DownloadPool.MD5(file).equals("0f343b0931126a20f133d67c2b018a3b"));
		} catch (Exception e) {
			Assert.assertTrue(false);
		}
	}
	
	@Test
	public void test1MBDownloadWithMD5() {
		String url = "http://localhost:8080/android-dm/1-mb-test-file.bin";
		Future<String> future = dp.addDownload(url, TARGET_DIR, null, true, "b6d81b360a5672d80c27430f39153e2c", null, null);
		try {
			future.get();
			File file = new File(TARGET_DIR, "1-mb-test-file.bin");
			Assert.assertTrue(dp.isCompleted(url) && file.exists() && file.length() == 1048576 && DownloadPool.MD5(file).equals("b6d81b360a5672d80c27430f39153e2c"));
		} catch (Exception e) {
			Assert.assertTrue(false);
		}
	}
	
	@Test
	public void testLittleOver2GBDownloadWithMD5() {
		String url = "http://localhost:8080/android-dm/2-gb-test-file.bin";
		Future<String> future = dp.addDownload(url, TARGET_DIR, null, true, "97cdd4bb45c3d5d652c0079901fb4eec", null, null);
		try {
			future.get();
			File file = new File(TARGET_DIR, "2-gb-test-file.bin");
			// Only the size is asserted here. The file's MD5 is not recomputed, so the hash passed
			// above is checked only through the pool's own handling.
			Assert.assertTrue(dp.isCompleted(url) && file.exists() && file.length() == 2147483649L);
		} catch (Exception e) {
			Assert.assertTrue(false);
		}
	}
	
	@Test
	public void testDownloadOverrideFilename() {
		String url = "http://localhost:8080/android-dm/1-b-test-file.bin";
		// The third argument overrides the file name, so the file is looked up as my-1-b-file.txt
		// instead of the URL's last segment.
		Future<String> future = dp.addDownload(url, TARGET_DIR, "my-1-b-file.txt", true, null, null, null);
		try {
			future.get();
			File file = new File(TARGET_DIR, "my-1-b-file.txt");
			Assert.assertTrue(dp.isCompleted(url) && file.exists() && file.length() == 1);
		} catch (Exception e) {
			Assert.assertTrue(false);
		}
	}
	
	@Test
	public void testDownloadWithPermanentRedirect() {
		// The expected file is 1-b-test-file.bin, not a name from this URL, so the file name must
		// come from where the redirect leads. isCompleted is still asked with the URL that was
		// queued.
		String url = "http://localhost:8080/android-dm-test-suite/download?type=301";
		Future<String> future = dp.addDownload(url, TARGET_DIR, null, true, null, null, null);
		try {
			future.get();
			File file = new File(TARGET_DIR, "1-b-test-file.bin");
			Assert.assertTrue(dp.isCompleted(url) && file.exists() && file.length() == 1);
		} catch (Exception e) {
			Assert.assertTrue(false);
		}
	}
	
	@Test
	public void testDownloadWithTemporaryRedirect() {
		String url = "http://localhost:8080/android-dm-test-suite/download?type=302";
		Future<String> future = dp.addDownload(url, TARGET_DIR, null, true, null, null, null);
		try {
			future.get();
			File file = new File(TARGET_DIR, "1-b-test-file.bin");
			Assert.assertTrue(dp.isCompleted(url) && file.exists() && file.length() == 1);
		} catch (Exception e) {
			Assert.assertTrue(false);
		}
	}
	
	@Test
	public void testDownloadWithPermanentRedirectAndOverrideFilename() {
		String url = "http://localhost:8080/android-dm-test-suite/download?type=301";
		// The file name given here must win over the name taken from the redirect target.
		Future<String> future = dp.addDownload(url, TARGET_DIR, "301.txt", true, null, null, null);
		try {
			future.get();
			File file = new File(TARGET_DIR, "301.txt");
			Assert.assertTrue(dp.isCompleted(url) && file.exists() && file.length() == 1);
		} catch (Exception e) {
			Assert.assertTrue(false);
		}
	}
	
	@Test
	public void testDownloadWithTemporaryRedirectAndOverrideFilename() {
		String url = "http://localhost:8080/android-dm-test-suite/download?type=302";
		Future<String> future = dp.addDownload(url, TARGET_DIR, "302.txt", true, null, null, null);
		try {
			future.get();
			File file = new File(TARGET_DIR, "302.txt");
			Assert.assertTrue(dp.isCompleted(url) && file.exists() && file.length() == 1);
		} catch (Exception e) {
			Assert.assertTrue(false);
		}
	}
	
	@Test
	public void testLittleOver2GBDownloadWithNoRange() {
		// The file name and the exact 2147483649-byte size are expected from this query URL, as in
		// the direct 2 GB test.
		String url = "http://localhost:8080/android-dm-test-suite/download?type=norange";
		Future<String> future = dp.addDownload(url, TARGET_DIR, null, true, null, null, null);
		try {
			future.get();
			File file = new File(TARGET_DIR, "2-gb-test-file.bin");
			Assert.assertTrue(dp.isCompleted(url) && file.exists() && file.length() == 2147483649L);
		} catch (Exception e) {
			Assert.assertTrue(false);
		}
	}
	
	@Test
	public void testExternalDownload() {
		// The only test that needs a network host outside localhost. Only existence is asserted,
		// since the size of this file is not fixed here.
		String url = "http://www.android.com/media/wallpaper/gif/android_logo.gif";
		Future<String> future = dp.addDownload(url, TARGET_DIR, null, true, null, null, null);
		try {
			future.get();
			File file = new File(TARGET_DIR, "android_logo.gif");
			Assert.assertTrue(dp.isCompleted(url) && file.exists());
		} catch (Exception e) {
			Assert.assertTrue(false);
		}
	}
	
	@Test
	public void testNotFoundDownload() {
		// A missing file must end with isError true and no file on disk. get has to return
		// normally, because an exception from it would fail the test.
		String url = "http://localhost:8080/android-dm/notfound.txt";
		Future<String> future = dp.addDownload(url, TARGET_DIR, null, true, null, null, null);
		try {
			future.get();
			File file = new File(TARGET_DIR, "notfound.txt");
			Assert.assertTrue(dp.isError(url) && !file.exists());
		} catch (Exception e) {
			Assert.assertTrue(false);
		}
	}
	
	@Test
	public void testNoConnectionDownload() {
		// Port 8081 differs from the 8080 server used elsewhere. The failed connection is expected
		// to show through isError, not as an exception from get.
		String url = "http://localhost:8081/android-dm/noconnection.txt";
		Future<String> future = dp.addDownload(url, TARGET_DIR, null, true, null, null, null);
		try {
			future.get();
			File file = new File(TARGET_DIR, "noconnection.txt");
			Assert.assertTrue(dp.isError(url) && !file.exists());
		} catch (Exception e) {
			Assert.assertTrue(false);
		}
	}
	
	@Test
	public void testClosePoolNow() {
		// Any test run after this one gets a new pool from setUp.
		dp.closePoolNow();
		// Passes whenever closePoolNow returns without throwing.
		Assert.assertTrue(true);
	}
	
	/* implementation of DownloadPartCallback interface to check whether this class works fine */

	@Override
	public void onDownloadPartProgressChanged(String url, int partId, long partTransferredBytes, long partTotalBytes, long speed) {
		// counter1 counts the part progress calls of this test's downloads.
		System.out.println("* (" + counter1 + ") download part progress changed: " + partId + ", " + partTransferredBytes + ", " + partTotalBytes + ", " + speed);
		// Counts part progress calls for this instance only.
		counter1++;
	}

	@Override
	public void onDownloadPartCompleted(String url, int partId) {
		// Prints only; no state changes.
		System.out.println("*** download part completed: " + partId);
	}
	
	/* implementation of DownloadCallback interface to check whether this class works fine */

	@Override
	public void onDownloadProgressChanged(String url, long transferredBytes, long totalBytes, long speed) {
		System.out.println("* (" + counter2 + ") download progress changed: " + transferredBytes + ", " + totalBytes + ", " + speed);
		// Numbers the whole-download progress lines separately from the per-part lines.
		counter2++;
	}

	@Override
	public void onDownloadCompleted(String url) {
		// Prints only; completion is checked by the tests through isCompleted.
		System.out.println("*** download completed");
	}

	@Override
	public void onDownloadPartError(String url, int partId, String message) {
		System.out.println("***** download part error: " + partId + ", " + message);
	}

	@Override
	public void onDownloadPaused(String url) {
		System.out.println("*** download paused");
	}

	@Override
	public void onDownloadError(String url, String message) {
		System.out.println("***** download error: " + message);
	}

	@Override
	public void onDownloadAuthenticationRequired(String url) {
		System.out.println("***** download authentication required");
	}
	
	public static void main(String[] args) {
		// Only constructs an instance: no test runs and no pool is fetched, since setUp is called
		// only by JUnit.
		new DownloadPoolTester();
	}

	@Override
	public void onDownloadFileInfoConfirmed(String url, String filename, boolean renamed, long fileSize, boolean acceptByteRanges) {
		// Prints the file name, whether it was renamed, the size and whether byte ranges are
		// accepted.
		System.out.println("******* file info confirmed: " + filename + ", " + renamed + ", " + fileSize + ", " + acceptByteRanges);
	}

	@Override
	public void onDownloadMD5Passed(String url, String definedMD5, String calculatedMD5) {
		// Prints the expected and the computed hash.
		System.out.println("******* MD5 passed: " + definedMD5 + ", " + calculatedMD5);
	}
	
	@Override
	public void onDownloadMD5Failed(String url, String definedMD5, String calculatedMD5) {
		// Prints both hashes. The tests don't track this call; they judge the result through
		// isCompleted and their own checks.
		System.out.println("******* MD5 failed: " + definedMD5 + ", " + calculatedMD5);
	}
	
}
