/*
 * Lazily created singleton that runs downloads on a cached thread pool and holds the callbacks and
 * properties handed to each DownloadWorker it submits. addDownload and resumeDownload mark the URL
 * active in DownloadStatus, fill a DownloadObject and submit a worker whose Future yields the URL.
 * Pausing and the status queries go straight to DownloadStatus. Callbacks are passed at submit
 * time, so a callback registered later does not reach downloads already added. closePool and
 * closePoolNow end the executor and drop the singleton, so the next getPool builds a fresh pool.
 * It also computes MD5 checksums of files and reads typed settings through Props.
 */
package com.cyvirix.downloadpool;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class DownloadPool {
	private DownloadCallback dc;
	private DownloadPartCallback dpc;
	private ExecutorService es;
	private Properties properties;
	private static DownloadPool instance;

	private DownloadPool() {
		// DownloadStatus is a separate singleton that outlives this pool, so reopening it here
		// clears the close flag left by an earlier closePoolNow; otherwise new part workers would
		// abort at their first check.
		DownloadStatus.getInstance().openPool();
		es = Executors.newCachedThreadPool();
		properties = new Properties();
		DPLogger.info("download pool instance initialized");
	}

	public static DownloadPool getPool() {
		if (instance == null) {
			DownloadPool.instance = new DownloadPool();
		}
		return DownloadPool.instance;
	}

	public void registerDownloadCallback(DownloadCallback dc) {
		// A null argument keeps the previously registered callback.
		if (dc == null) {
			DPLogger.warning("download callback is NULL");
		} else {
			this.dc = dc;
			DPLogger.info("registered download callback " + dc.getClass().getName());
		}
	}

	public void registerDownloadPartCallback(DownloadPartCallback dpc) {
		if (dpc == null) {
			DPLogger.warning("download part callback is NULL");
		} else {
			this.dpc = dpc;
			DPLogger.info("registered download part callback " + dpc.getClass().getName());
		}
	}

	/**
	 * Every value is stored as a string and parsed by Props when read. The same Properties object
	 * goes to every worker, so a later change is seen wherever a worker reads the setting again.
	 */
	public void setProperty(String key, String value) {
		properties.setProperty(key, value);
		DPLogger.info("set string property " + key + " to " + value);
	}

	public void setProperty(String key, int value) {
		properties.setProperty(key, "" + value);
		DPLogger.info("set integer property " + key + " to " + value);
	}

	public void setProperty(String key, boolean value) {
		properties.setProperty(key, "" + value);
		DPLogger.info("set boolean property " + key + " to " + value);
	}

	public Future<String> resumeDownload(String url, String folder, String name, String md5, long size, long offset1,
			long offset2, long offset3, long offset4, String username, String password) {
		// setActive replaces any earlier paused or error status for this URL, which part workers
		// poll and would otherwise stop on at once.
		DownloadStatus.getInstance().setActive(url);
		DownloadObject dlObject = new DownloadObject();
		dlObject.setUrl(url);
		dlObject.setName(name);
		dlObject.setTargetFolder(folder);
		dlObject.setOverWrite(true);
		dlObject.setMd5(md5);
		// Resume Parameters
		dlObject.setContinued(true);
		dlObject.setOffset1(offset1);
		dlObject.setOffset2(offset2);
		dlObject.setOffset3(offset3);
		dlObject.setOffset4(offset4);
		// Authentication Parameters
		dlObject.setUsername(username);
		dlObject.setPassword(password);

		// Future.get returns the URL once the worker's run returns normally.
		Future<String> future = es.submit(new DownloadWorker(dlObject, dc, dpc, properties), dlObject.getUrl());
		DPLogger.info("resume URL " + url);
		return future;
	}

	public Future<String> addDownload(String url, String folder, String name, boolean overwrite, String md5,
			String username, String password) {
		DownloadStatus.getInstance().setActive(url);
		DownloadObject dlObject = new DownloadObject();
		dlObject.setUrl(url);
		dlObject.setName(name);
		dlObject.setTargetFolder(folder);
		dlObject.setOverWrite(overwrite);
		dlObject.setMd5(md5);
		// Authentication Parameters
		dlObject.setUsername(username);
		dlObject.setPassword(password);

		Future<String> future = es.submit(new DownloadWorker(dlObject, dc, dpc, properties), dlObject.getUrl());
		DPLogger.info("add URL " + url);
		return future;
	}

	public boolean isActive(String url) {
		return DownloadStatus.getInstance().isActive(url);
	}

	public boolean isPaused(String url) {
		return DownloadStatus.getInstance().isPaused(url);
	}

	public boolean isError(String url) {
		return DownloadStatus.getInstance().isError(url);
	}

	public boolean isCompleted(String url) {
		return DownloadStatus.getInstance().isCompleted(url);
	}

	/**
	 * Only the status changes here; part workers abort at their next loop check and then send
	 * neither a completion nor an error report.
	 */
	public void pauseDownload(String url) {
		DownloadStatus.getInstance().setPaused(url);
		DPLogger.info("request pause for URL " + url);
	}

	/**
	 * Running downloads keep going and this returns without waiting; the pool-closed flag is not
	 * set, so part workers keep reading.
	 */
	public void closePool() {
		DPLogger.info("request to close download pool immediately");
		// proper shutdown, no new tasks but let active ones finish
		es.shutdown();
		DPLogger.info("no new downloads, waiting to finish active ones");
		// NULL singleton
		instance = null;
		DPLogger.info("download pool instance set to NULL");
	}

	/**
	 * The flag makes part workers abort at their next loop check. After up to 5 seconds,
	 * shutdownNow interrupts the remaining threads and the method waits up to 5 seconds more.
	 */
	public void closePoolNow() {
		DPLogger.info("request to close download pool immediately");
		// set state to pool closed
		DownloadStatus.getInstance().closePool();
		// proper shutdown, no new tasks but let active ones finish
		es.shutdown();
		DPLogger.info("no new downloads, waiting to finish active ones");
		try {
			if (!es.awaitTermination(5, TimeUnit.SECONDS)) {
				// cancel currently executing tasks
				es.shutdownNow();
				DPLogger.info("active downloads shut down");
				// Wait a while for tasks to respond to being cancelled
				if (!es.awaitTermination(5, TimeUnit.SECONDS)) {
					DPLogger.error("could not shut down active downloads");
				}
			}
		} catch (InterruptedException e) {
			DPLogger.error("error shutting down active downloads: " + e.getMessage());
			// (Re-)Cancel if current thread also interrupted
			es.shutdownNow();
			DPLogger.info("active downloads shut down (force)");
			// Preserve interrupt status
			Thread.currentThread().interrupt();
		}
		// NULL singleton
		instance = null;
		DPLogger.info("download pool instance set to NULL");
	}

	/**
	 * Returns the digest as 32 lowercase hex digits, or null when the file is null or reading it
	 * fails.
	 */
	public static String MD5(File f) {
		String result = null;
		if (f == null) {
			DPLogger.warning("input file is NULL");
		} else {
			DPLogger.info("calculating MD5 checksum for file " + f.getAbsolutePath());
			BufferedInputStream bis = null;
			try {
				MessageDigest md = MessageDigest.getInstance("MD5");
				md.reset();
				// 32k buffer
				byte[] buffer = new byte[32768];
				bis = new BufferedInputStream(new FileInputStream(f));
				int bytes = -1;
				while((bytes = bis.read(buffer)) != -1) {
					md.update(buffer, 0, bytes);
				}

				// hexadecimal representation
				byte[] bytesDigest = md.digest();
				StringBuffer sb = new StringBuffer();
				for (int i = 0; i < bytesDigest.length; i++) {
					// Masking turns the signed byte into 0 to 255, and a leading zero keeps two
					// digits per byte: byte 10 becomes 0a, byte -1 becomes ff.
					if ((bytesDigest[i] & 0x000000FF) < 0x10) {
						sb.append("0");
					}
					sb.append(Integer.toHexString((bytesDigest[i] & 0x000000FF)));
				}
				DPLogger.info("calculated MD5 checksum " + sb.toString());
				result = sb.toString();
			} catch(IOException e) {
				DPLogger.error("caught IO exception: " + e.getMessage());
			} catch(NoSuchAlgorithmException e) {
				DPLogger.error("caught no such algorithm exception: " + e.getMessage());
			} finally {
				if (bis != null) {
					try {
						bis.close();
					} catch(IOException e) {
						DPLogger.warning("caught IO exception: " + e.getMessage());
					}
				}
			}
		}
		return result;
	}

	/*
	 * Helper Methods
	 */

	public static class Props {

		/**
		 * Returns def when properties is null or the key has no entry of its own.
		 */
		public static String getStringProperty(Properties properties, String key, String def) {
			String result = def;
			if (properties != null) {
				if (properties.get(key) != null) {
					result = properties.getProperty(key, def);
				}
			}
			return result;
		}

		public static int getIntProperty(Properties properties, String key, int def) {
			int result = def;
			if (properties != null) {
				if (properties.get(key) != null) {
					try {
						// A value that does not parse, such as 30s, leaves the default.
						result = Integer.parseInt(properties.getProperty(key));
					} catch(Exception ignore) {
						// fail gracefully
					}
				}
			}
			return result;
		}

		public static boolean getBooleanProperty(Properties properties, String key, boolean def) {
			boolean result = def;
			if (properties != null) {
				if (properties.get(key) != null) {
					try {
						// parseBoolean does not throw: any stored value other than true, ignoring
						// case, gives false rather than def, so yes yields false.
						result = Boolean.parseBoolean(properties.getProperty(key));
					} catch(Exception ignore) {
						// fail gracefully
					}
				}
			}
			return result;
		}

	}
}
