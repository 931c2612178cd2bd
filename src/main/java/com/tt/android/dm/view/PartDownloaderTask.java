/*
 * Downloads one byte range of a file on a background thread and writes it into that range's own
 * region of the target file. The constructor fixes the range and a resume offset. doInBackground
 * sends a ranged request carrying the owner's cookie, agent, referer and credential headers, then
 * copies chunks to the matching file position. Progress for this part goes into the owner's
 * downloadedSizes slot for downloaderId. The owner learns the outcome only through setCompleted or
 * setInterupted, plus the returned position.
 */
package com.tt.android.dm.view;

import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.URL;
import java.net.URLConnection;
import java.util.Calendar;

class PartDownloaderTask extends AsyncTask<String, Long, Long> {

	private long count = 0, startPos = 0, currPos = 0, endPos = 0, startTime;
	private int downloaderId = 0, bufferSize = DefaultPrefs.bufferSize;
	private String targetPath;
	private URLConnection conexion;
	private boolean isInterupted = false;
	private DownloadItem owner;
	private long downloadSpeed;

	/**
	 * offset counts bytes of this part already on disk, so the request resumes at start + offset;
	 * for start 1000 and offset 200 it begins at byte 1200.
	 */
	public PartDownloaderTask(DownloadItem viewOwner, int downId, int buffSize,
			long offset, long start, long end) {
		super();
		owner = viewOwner;
		downloaderId = downId;
		bufferSize = buffSize;
		startPos = start;
		endPos = end;
		currPos = startPos + offset;
	}

	@SuppressWarnings("deprecation")
	@Override
	protected Long doInBackground(String... params) {
		
		isInterupted = false;
		BufferedInputStream inputStream = null;
		RandomAccessFile outputFile = null;

		try {
			URL url = new URL(owner.url);

			conexion = url.openConnection();
			conexion.setRequestProperty("Accept-Charset", "UTF-8");
			if (owner.cookie != null && owner.cookie.length() > 1) {
				conexion.setRequestProperty("Cookie", owner.cookie);
			}
			if (owner.userAgent != null && owner.userAgent.length() > 1) {
				conexion.setRequestProperty("User-Agent", owner.userAgent);
			}
			if (owner.fromPage != null && owner.fromPage.length() > 1) {
				conexion.setRequestProperty("Referer", owner.fromPage);
			}
			if (owner.auth != null && owner.auth.length() > 1) {
				conexion.setRequestProperty("Authorization",
						"Basic "
								+ Base64.encodeToString(
										owner.auth.getBytes(),
										0));
			}
			// Both ends of an HTTP byte range are inclusive, so currPos 1200 and endPos 1999 ask
			// for 800 bytes.
			conexion.setRequestProperty("Range", "bytes=" + currPos + "-"
					+ endPos);
			conexion.connect();

			inputStream = new BufferedInputStream(
					conexion.getInputStream());

			File testDirectory = new File(owner.parentFolder);
			if (!testDirectory.exists()) {
				testDirectory.mkdirs();
			}

			targetPath = testDirectory + "/" + owner.fileName;

			// Checked before the file is opened; a name that resolves outside parentFolder throws,
			// and the catch below marks this part interrupted.
			if (!isInsideFolder(testDirectory, new File(targetPath))) {
				inputStream.close();
				throw new IOException("File name leads outside the download folder: "
						+ owner.fileName);
			}

			// Mode rw creates the file if missing without truncating it, and the seek lets several
			// parts write their own regions of one file.
			outputFile = new RandomAccessFile(targetPath, "rw");
			outputFile.seek(currPos);

			owner.sdCardPath = targetPath;

			byte data[] = new byte[bufferSize];

			startTime = Calendar.getInstance().getTimeInMillis();
			downloadSpeed = 0;

			long lastTime = startTime;

			while ((count = inputStream.read(data)) != -1) {

				currPos += count;

				outputFile.write(data, 0, (int) count);

				long currTime = Calendar.getInstance().getTimeInMillis();

				// report this part's downloaded size to the owner
				if (lastTime + 10L < currTime) {
					// Stores bytes done in this part, including any resumed offset; lastTime is
					// never advanced, so after the first 10 ms every chunk reports.
					owner.downloadedSizes.set(downloaderId, currPos - startPos);
				}

				// Checked after each write, so a cancelled task still keeps the chunk it just
				// read.
				if (isCancelled()) {
					isInterupted = true;
					inputStream.close();
					outputFile.close();
					owner.setInterupted(downloaderId);
					return null;
				}
			}

			// Catches a cancel that arrives during the final read.
			if (isCancelled()) {
				isInterupted = true;
				inputStream.close();
				outputFile.close();
				owner.setInterupted(downloaderId);
				return null;
			}

			// close streams

			inputStream.close();
			outputFile.close();
			// callback result...

			owner.setCompleted(downloaderId);

			return currPos;

		} catch (Exception e) {
			e.printStackTrace();
			ApplicationModel.appendLog(e.getMessage());
			isInterupted = true;
			this.publishProgress(currPos);
			try {
				if (inputStream != null) {
					inputStream.close();
				}
				if (outputFile != null) {
					outputFile.close();
				}
			} catch (IOException ce) {
				ce.printStackTrace();
			}

			owner.setInterupted(downloaderId);

			// Returns the position reached so the part can be resumed from it; downloadedSizes is
			// not refreshed on this path.
			return currPos;
		}
	}

	/**
	 * Canonical paths resolve .. and links; the added trailing separator keeps a sibling such as
	 * /dl2/x from matching base /dl.
	 */
	private static boolean isInsideFolder(File folder, File target)
			throws IOException {
		String base = folder.getCanonicalPath();
		if (!base.endsWith(File.separator)) {
			base += File.separator;
		}
		return target.getCanonicalPath().startsWith(base);
	}

}
