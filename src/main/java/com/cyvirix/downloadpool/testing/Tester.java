/*
 * Queues one 10 MB download into /temp/dl through the shared pool, then calls closePool on it.
 */
package com.cyvirix.downloadpool.testing;

import com.cyvirix.downloadpool.DownloadPool;

public class Tester {
		
	public static void main(String[] args) {
		String url = "http://localhost:8080/android-dm/10-mb-test-file.bin";
		DownloadPool.getPool().addDownload(url, "/temp/dl", null, true, null, null, null);
		DownloadPool.getPool().closePool();
	}

}
