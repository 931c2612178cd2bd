/*
 * Records each URL's download state for the pool and its workers as one string per URL that the
 * set methods overwrite, so the latest call wins; a URL never set reports false for every status
 * query. The status methods are synchronized on the instance. The pool-closed flag is volatile and
 * unsynchronized, so part workers can poll it on every loop pass; a new DownloadPool resets it
 * through openPool.
 */
package com.cyvirix.downloadpool;

import java.util.HashMap;

public class DownloadStatus {
	private volatile boolean poolClosed;
	private HashMap<String, String> statuses;
	private static DownloadStatus instance;

	private DownloadStatus() {
		poolClosed = false;
		statuses = new HashMap<String, String>();
		DPLogger.info("download status map instance initialized");
	}

	public static DownloadStatus getInstance() {
		if (instance == null) {
			DownloadStatus.instance = new DownloadStatus();
		}
		return DownloadStatus.instance;
	}

	public synchronized void setActive(String url) {
		statuses.put(url, "active");
		DPLogger.info("set status ACTIVE for URL " + url);
	}

	public synchronized void setPaused(String url) {
		statuses.put(url, "paused");
		DPLogger.info("set status PAUSED for URL " + url);
	}

	public synchronized void setError(String url) {
		statuses.put(url, "error");
		DPLogger.info("set status ERROR for URL " + url);
	}

	public synchronized void setCompleted(String url) {
		statuses.put(url, "completed");
		DPLogger.info("set status COMPLETED for URL " + url);
	}

	public synchronized boolean isActive(String url) {
		boolean active = false;
		String status = statuses.get(url);
		if ("active".equals(status)) {
			active = true;
		}
		return active;
	}

	/**
	 * Part workers call this in their read loop and again after stopping; only a paused URL skips
	 * their completion or error report.
	 */
	public synchronized boolean isPaused(String url) {
		boolean paused = false;
		String status = statuses.get(url);
		if ("paused".equals(status)) {
			paused = true;
		}
		return paused;
	}

	public synchronized boolean isError(String url) {
		boolean error = false;
		String status = statuses.get(url);
		if ("error".equals(status)) {
			error = true;
		}
		return error;
	}

	public synchronized boolean isCompleted(String url) {
		boolean completed = false;
		String status = statuses.get(url);
		if ("completed".equals(status)) {
			completed = true;
		}
		return completed;
	}

	public boolean isPoolClosed() {
		return poolClosed;
	}

	public void closePool() {
		poolClosed = true;
		DPLogger.info("set signal to close pool");
	}

	public void openPool() {
		poolClosed = false;
		DPLogger.info("set signal to open pool");
	}

}
