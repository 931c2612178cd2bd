package com.tt.android.dm.view;

import android.os.AsyncTask;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * This class performs downloading from URL and returns downloaded size.<br/>
 * Method @doInBackground is main method in which downloading is performed.
 */
class DownloaderTask extends AsyncTask<String, Long, Long> {

	/**
	 * Bytes read from stream in one read
	 */
	private long count = 0;
	/**
	 * Total bytes read
	 */
	private long total = 0;
	/**
	 * File path on SD card
	 */
	private String targetPath;
	/**
	 * Downloader ID
	 */
	private int downloaderId = 0;
	/**
	 * Buffer size
	 */
	private int bufferSize = DefaultPrefs.bufferSize;
	/**
	 * Download item this task belongs to
	 */
	private DownloadItem owner;
	/**
	 * Ending position in stream
	 */
	private long endPos = 0;
	/**
	 * Starting position in stream
	 */
	private long startPos = 0;

	/**
	 * downId selects which quarter (1 to 4) this task fetches.
	 */
	public DownloaderTask(DownloadItem viewOwner, int downId, int buffSize) {
		owner = viewOwner;
		downloaderId = downId;
		bufferSize = buffSize;
	}

	/**
	 * Main method; arguments are URL, folder name, file name, cookie,
	 * user agent, referer and basic authorization value
	 */
	@Override
	protected Long doInBackground(String... values) {

		// values must hold at least seven entries. Headers are sent only for values longer than
		// one character.
		String fileUrl = values[0];
		String folderName = values[1];
		String fileName = values[2];
		String cookie = values[3];
		String userAgent = values[4];
		String referer = values[5];
		String auth = values[6];
		BufferedInputStream is = null;
		RandomAccessFile raf = null;
		try {

			// Create stream
			URL url = new URL(fileUrl);
			URLConnection conexion = url.openConnection(); // Connection

			conexion.setRequestProperty("Accept-Charset", "UTF-8");
			if (cookie!=null && cookie.length()>1)
				conexion.setRequestProperty("Cookie", cookie);
			if (userAgent!=null && userAgent.length()>1)
				conexion.setRequestProperty("User-Agent", userAgent);
			if (referer!=null && referer.length()>1)
				conexion.setRequestProperty("Referer", referer);
			if (auth!=null && auth.length()>1)
				conexion.setRequestProperty("Authorization", "Basic "+auth);
			// A size of 0 means it is still unknown. Headers cannot be set once a connection is
			// connected, so a fresh connection is opened after reading the length and every header
			// is set again.
			if (owner.getFileSize() == 0) {
				conexion.connect();
				owner.setFileSize(conexion.getContentLength());
				if (conexion instanceof HttpURLConnection)
					((HttpURLConnection) conexion).disconnect();
				conexion = url.openConnection();
				// Supporting UTF-8
				conexion.setRequestProperty("Accept-Charset", "UTF-8");
				if (cookie!=null && cookie.length()>1)
					conexion.setRequestProperty("Cookie", cookie);
				if (userAgent!=null && userAgent.length()>1)
					conexion.setRequestProperty("User-Agent", userAgent);
				if (referer!=null && referer.length()>1)
					conexion.setRequestProperty("Referer", referer);
				if (auth!=null && auth.length()>1)
					conexion.setRequestProperty("Authorization", "Basic "+auth);
			}

			// Settings start and end of file
			if (downloaderId == 1) {
				startPos = 0;
				if (owner.getFileSize() > 1) {
					// Each part spans a quarter of the file rounded down to a multiple of
					// bufferSize. For example, a 10000 byte file with bufferSize 1024 gives 2500 -
					// 452 = 2048, so parts cover 0-2048, 2048-4096, 4096-6144 and 6144-10000.
					endPos = owner.getFileSize()/4 - ((owner.getFileSize()/4)%bufferSize);
				} else {
					endPos = owner.getFileSize();
				}
				if (owner.getDownloadSize1() > 0) {
					total = startPos + owner.getDownloadSize1();
				} else {
					total = startPos;
				}
			} else if (owner.getFileSize() > 1) {
				if (downloaderId == 2) {
					startPos = owner.getFileSize()/4 - ((owner.getFileSize()/4)%bufferSize);
					endPos = (owner.getFileSize()/4 - ((owner.getFileSize()/4)%bufferSize)) * 2;
					if (owner.getDownloadSize2() > 0) {
						total = startPos + owner.getDownloadSize2();
					} else {
						total = startPos;
					}
				} else if (downloaderId == 3) {
					startPos = (owner.getFileSize()/4 - ((owner.getFileSize()/4)%bufferSize)) * 2;
					endPos = (owner.getFileSize()/4 - ((owner.getFileSize()/4)%bufferSize)) * 3;
					if (owner.getDownloadSize3() > 0) {
						total = startPos + owner.getDownloadSize3();
					} else {
						total = startPos;
					}
				} else if (downloaderId == 4) {
					startPos = (owner.getFileSize()/4 - ((owner.getFileSize()/4)%bufferSize)) * 3;
					// The last part ends at the file size, so it also takes the bytes dropped by
					// the rounding.
					endPos = (int) owner.getFileSize();
					if (owner.getDownloadSize4() > 0) {
						total = startPos + owner.getDownloadSize4();
					} else {
						total = startPos;
					}
				}
			}
			else {
				return 0L;
			}

			// The range starts at total, so a resumed part skips the bytes it has already saved.
			conexion.setRequestProperty("Range", "bytes=" + total + "-"
					+ endPos);
			conexion.connect(); // Starting connection

			if (downloaderId > 1)
			{
				long cLen = conexion.getContentLength();
				// If the reply is longer than the requested remainder by more than one buffer, the
				// Range is treated as not honoured and this part stops with 0.
				if ((cLen - bufferSize) > (endPos - total))
				{
					return 0L;
				}
			}

			// download the file
			is = new BufferedInputStream(conexion.getInputStream());
			
			File baseDirectory = new File(Environment.getExternalStorageDirectory().toString() + "/FDDM");
			File testDirectory = new File(Environment.getExternalStorageDirectory().toString() + "/FDDM/"+folderName);
			String candidatePath = testDirectory + "/" + fileName;
			// The canonical path check rejects folder or file names that resolve outside FDDM. The
			// stream is closed before throwing.
			if (!isInsideDirectory(baseDirectory, new File(candidatePath))) {
				is.close();
				throw new IOException("Target path is outside the download folder: " + candidatePath);
			}

			if (!testDirectory.exists()) {
				testDirectory.mkdirs();
			}
			targetPath = candidatePath;
			raf = new RandomAccessFile(targetPath, "rw");
			// All parts write into the same file, each at its own offset.
			raf.seek(total);

			byte[] baytdata = new byte[bufferSize];
			owner.setSdCardPath(targetPath);

			while ((count = is.read(baytdata)) != -1) {
				total += count;
				raf.write(baytdata, 0, (int) count);
	
				// Publishing progress to UI
				publishProgress(total);

				if (downloaderId == 1) {
					// Progress is stored relative to startPos, which is what resuming adds back.
					owner.setDownloadSize1(total - startPos);
				}
				if (downloaderId == 2) {
					owner.setDownloadSize2(total - startPos);
				}
				if (downloaderId == 3) {
					owner.setDownloadSize3(total - startPos);
				}
				if (downloaderId == 4) {
					owner.setDownloadSize4(total - startPos);
				}

				// Cancel task
				if (isCancelled()) {
					is.close();
					raf.close();
					// A cancelled task gets onCancelled instead of onPostExecute.
					return null;
				}
			}
			owner.setFinishTime(System.currentTimeMillis());
			is.close();
			raf.close();
			return total;
		} catch (Exception e) {
			// Errors are logged and null is returned, so onPostExecute does not count the part as
			// completed; the offset reached stays saved for a resume.
			e.printStackTrace();
			ApplicationModel.appendLog(e.getMessage());
			try {
				if (is != null)
					is.close();
				if (raf != null)
					raf.close();
			} catch (IOException ce) {
				ce.printStackTrace();
			}
			return null;
		}
	}

	/**
	 * Returns true if target resolves to a location below base
	 */
	private static boolean isInsideDirectory(File base, File target) throws IOException {
		String basePath = base.getCanonicalPath();
		String targetCanonical = target.getCanonicalPath();
		// The separator is appended so that a sibling such as FDDM2 does not pass as inside FDDM.
		return targetCanonical.startsWith(basePath + File.separator);
	}

	/**
	 * Called on the UI thread after publishProgress
	 */
	@Override
	protected void onProgressUpdate(Long... progress) {
		
		if (downloaderId == 1) {
			owner.setDownloadSize1(total - startPos);
		}
		if (downloaderId == 2) {
			owner.setDownloadSize2(total - startPos);
		}
		if (downloaderId == 3) {
			owner.setDownloadSize3(total - startPos);
		}
		if (downloaderId == 4) {
			owner.setDownloadSize4(total - startPos);
		}
		float lof = (float) owner.getFileSize();
		// If file size could not be obtained
		float ttl = (float) owner.getTotalDownloadSize();
		if (lof < 0) {
			lof = owner.getTotalDownloadSize();
			ttl = lof;
		}
		String BSize = "B";
		if (lof > 1024) {
			lof = lof / 1024;
			ttl = ttl / 1024;
			BSize = "KB";
		}
		if (lof > 1024) {
			lof = lof / 1024;
			ttl = ttl / 1024;
			BSize = "MB";
		}
		if (lof > 1024) {
			lof = lof / 1024;
			ttl = ttl / 1024;
			BSize = "GB";
		}

		// The value is truncated to one decimal. For example, 1536 bytes shows as 1.5KB.
		lof = ((int) (lof * 10f)) / 10f;
		ttl = ((int) (ttl * 10f)) / 10f;
		owner.setProgress(ttl + "/" + lof + BSize);
		owner.updateView();
		super.onProgressUpdate(progress);
	}

	/**
	 * Called on the UI thread after doInBackground has finished
	 */
	@Override
	protected void onPostExecute(Long result) {
		super.onPostExecute(result);
		// A failed part returns null and is not completed.
		if (result == null) {
			return;
		}
		float lof = (float) owner.getFileSize();
		// If file size could not be obtained
		if (lof < 0) {
			lof = owner.getTotalDownloadSize();
		}

		String BSize = "B";
		if (lof > 1024) {
			lof = lof / 1024;
			BSize = "KB";
		}
		if (lof > 1024) {
			lof = lof / 1024;
			BSize = "MB";
		}
		if (lof > 1024) {
			lof = lof / 1024;
			BSize = "GB";
		}
		lof = ((int) (lof * 10f)) / 10f;

		// Mark the item as finished once setCompleted reports true
		if (owner.setCompleted(downloaderId)) {
			owner.setProgress(lof + BSize);
			owner.updateView();
			owner.setStatus(DownloadStatus.finished);
			owner.updateViewFinished();
		}
	}
}
