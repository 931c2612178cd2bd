/*
 * Downloads one byte range of a URL into its place in the target file. run resumes at the part
 * start plus the part's stored offset, requests that range with an HTTP Range header, and on a 206
 * reply copies the body into the file from that position. Between reads it polls DownloadStatus,
 * so a pool close, a pause or an error flagged by another part stops it. Each read adds to the
 * DownloadObject's transferred counter, which all parts of the URL share, and is reported through
 * both callbacks. At the end the worker leaves the ProgressQueue and, unless the URL is paused,
 * reports the part complete or marks the whole URL as errored.
 */
package com.cyvirix.downloadpool;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.URL;
import java.util.Properties;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.HttpParams;

public class DownloadPartWorker implements Runnable {
	private int id;
	private DownloadObject dlObject;
	private DownloadPartObject dlPartObject;
	private DownloadCallback dc;
	private DownloadPartCallback dpc;
	private Properties properties;

	public DownloadPartWorker(int id, DownloadObject dlObject, DownloadPartObject dlPartObject, DownloadCallback dc,
			DownloadPartCallback dpc, Properties properties) {
		this.id = id;
		this.dlObject = dlObject;
		this.dlPartObject = dlPartObject;
		this.dc = dc;
		this.dpc = dpc;
		this.properties = properties;
		DPLogger.info("(" + id + ") download part worker initialized with URL " + dlObject.getUrl());
	}

	@Override
	public void run() {
		DPLogger.info("(" + id + ") download part worker started");
		// The request starts after the bytes already stored for this part: with part start 0,
		// offset 200 and end 999 it covers bytes 200 to 999.
		downloadPartv2(dlObject.getUrl(), dlPartObject.getStart() + dlPartObject.getOffset(), dlPartObject.getEnd());
	}

	private void downloadPartv2(String url, long startByte, long endByte) {
		DPLogger.info("(" + id + ") request HTTP GET for URL " + url);
		DefaultHttpClient httpClient = new DefaultHttpClient();
		HttpGet httpGet = null;
		RandomAccessFile targetFile = null;
		long actualSize = 0l;
		boolean active = true;
		// totalSize below spans the whole part including the earlier offset, so per-part progress
		// counts from the part start: with the numbers above, (999 - 200) + 1 + 200 = 1000.
		try {
			// include offset in byte count
			final long totalSize = (endByte - startByte) + 1 + dlPartObject.getOffset();

			// check proxy URL
			String proxyURL = DownloadPool.Props.getStringProperty(properties, "string_proxy_url",
					null);
			if (proxyURL != null && proxyURL.length() > 0) {
				// The whole property string is used as the proxy host name.
				HttpHost proxy = new HttpHost(proxyURL);
				httpClient.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
				DPLogger.info("(" + id + ") using proxy " + proxyURL);
			}

			// check BasicAuth
			String username = dlObject.getUsername();
			String password = dlObject.getPassword();
			// Credentials are set only when both username and password are non-empty and are
			// scoped to the URL's host and port; getPort gives -1 when the URL names no port,
			// which AuthScope treats as any port.
			if (username != null && username.length() > 0 && password != null
					&& password.length() > 0) {
				URL u = new URL(url);
				httpClient.getCredentialsProvider().setCredentials(
						new AuthScope(u.getHost(), u.getPort()),
						new UsernamePasswordCredentials(username, password));
			}

			// start download
			httpGet = new HttpGet(url);
			// set timeouts for this individual download
			HttpParams params = httpGet.getParams();
			// Both timeouts are in milliseconds and default to 30 seconds.
			params.setIntParameter(CoreConnectionPNames.CONNECTION_TIMEOUT,
					DownloadPool.Props.getIntProperty(properties, "int_connect_timeout", 30000));
			params.setIntParameter(CoreConnectionPNames.SO_TIMEOUT,
					DownloadPool.Props.getIntProperty(properties, "int_read_timeout", 30000));

			// Range bounds are inclusive, so bytes=200-999 asks for 800 bytes, the count checked
			// after the transfer.
			httpGet.setHeader("Range", "bytes=" + startByte + "-" + endByte);
			DPLogger.info("(" + id + ") set request header: Range: bytes=" + startByte + "-" + endByte);
			HttpResponse response = null;
			response = httpClient.execute(httpGet);
			StatusLine status = response.getStatusLine();
			DPLogger.info("(" + id + ") server responded with status " + status.getStatusCode());
			// Only a partial-content reply is copied; any other status, including a full 200 body,
			// writes nothing, so unless the URL is paused the finally block treats the part as a
			// byte-count mismatch.
			if (status.getStatusCode() == 206) {
				HttpEntity entity = response.getEntity();

				// open local file
				File f = new File(dlObject.getFolder(), dlObject.getName());
				// Mode rw creates the file if it is missing and keeps its existing bytes, so parts
				// writing other regions of the same file keep each other's data.
				targetFile = new RandomAccessFile(f, "rw");
				// set write pointer to begin of file part
				targetFile.seek(startByte);

				// read response into buffer
				final byte[] buffer = new byte[DownloadPool.Props.getIntProperty(properties, "int_buffer_size",
						32768)];
				final long startTime = System.currentTimeMillis();
				BufferedInputStream bis = new BufferedInputStream(entity.getContent());
				int bytes = -1;
				long localTransferred = 0l;
				while (active) {
					// The delay is re-read from the properties on each pass, default 3 ms; when
					// closePoolNow falls back to shutdownNow, the interrupt ends this sleep with
					// InterruptedException.
					Thread.sleep(DownloadPool.Props.getIntProperty(properties, "int_buffer_timeout", 3));

					// interrupt requested
					if (DownloadStatus.getInstance().isPoolClosed()) {
						// After a pool close or an error the part stops short of its range, so the
						// finally block sets the URL's error status; only a pause skips that step.
						httpGet.abort();
						break;
					}

					// pause requested
					if (DownloadStatus.getInstance().isPaused(dlObject.getUrl())) {
						httpGet.abort();
						break;
					}

					// error on other thread
					if (DownloadStatus.getInstance().isError(dlObject.getUrl())) {
						httpGet.abort();
						break;
					}

					bytes = bis.read(buffer);
					if (bytes == -1) {
						active = false;
					} else {
						targetFile.write(buffer, 0, bytes);
						actualSize += bytes;
						// update total transferred counter
						long transferred;
						// This counter is shared by every part of this URL, so the read and the
						// write happen under its lock.
						synchronized (dlObject) {
							// transferred holds the shared counter as it was before this read. The
							// report block runs once that value exceeds the one saved at the
							// previous report by more than 262144 bytes, first when the URL total
							// passes 262144. Because other parts add to the same counter, their
							// bytes also move this threshold.
							transferred = dlObject.getTransferred();
							dlObject.setTransferred(transferred + bytes);
						}
						// set progress every 256k
						if (transferred > 262144 + localTransferred) {
							int selected = ProgressQueue.getInstance().select(dlObject.getUrl());
							// Overall progress is sent here only by the worker whose id matches
							// what ProgressQueue.select returns for this URL; the per-part report
							// below is sent by every worker.
							if (id == selected && dc != null) {
								long speed = 8L * actualSize * 4L
										/ (System.currentTimeMillis() - startTime);
								dc.onDownloadProgressChanged(dlObject.getUrl(),
										dlObject.getTransferred(), dlObject.getSize(),
										speed * 1000L);
							}
							if (dpc != null) {
								long speed = 8L * actualSize * 4L
										/ (System.currentTimeMillis() - startTime);
								dpc.onDownloadPartProgressChanged(dlObject.getUrl(),
										dlPartObject.getPart(),
										dlPartObject.getOffset() + actualSize, totalSize,
										speed * 1000L);
							}
							localTransferred = transferred;
						}
					}
				}
				targetFile.close();
				bis.close();
				DPLogger.info("(" + id + ") wrote " + actualSize + " bytes");

				// set progress to 100%
				if (dc != null) {
					// After the loop every worker sends one overall report regardless of the
					// selection, using the shared counter as it stands at that moment.
					long speed = 8L * actualSize * 4L
							/ (System.currentTimeMillis() - startTime);
					dc.onDownloadProgressChanged(dlObject.getUrl(), dlObject.getTransferred(),
							dlObject.getSize(), speed * 1000L);
				}

				// set progress to 100%
				if (dpc != null) {
					long speed = 8L * actualSize * 4L
							/ (System.currentTimeMillis() - startTime);
					dpc.onDownloadPartProgressChanged(dlObject.getUrl(), dlPartObject.getPart(),
							dlPartObject.getOffset() + actualSize, totalSize, speed * 1000L);
				}
			}
		} catch (InterruptedException e) {
			DPLogger.warning("(" + id + ") caught interrupted exception: " + e.getMessage());
			e.printStackTrace(System.err);
		} catch (IOException e) {
			DPLogger.warning("caught IO exception: " + e.getMessage());
			e.printStackTrace(System.err);
		} finally {
			// The file is closed here too when the transfer ended in an exception.
			if (targetFile != null) {
				try {
					targetFile.close();
				} catch (IOException e) {
					DPLogger.warning("(" + id + ") could not close target file: " + e.getMessage());
				}
			}
			// Each worker creates its own client, so this shuts down only this worker's
			// connections, which also releases the response stream.
			httpClient.getConnectionManager().shutdown();
			DPLogger.info("(" + id + ") client connection manager shut down");
			// remove thread from progress queue
			ProgressQueue.getInstance().remove(dlObject.getUrl(), id);

			// paused or fatal error?
			if (DownloadStatus.getInstance().isPaused(dlObject.getUrl()) == false) {
				// check if number of bytes matches request
				long size = (endByte - startByte) + 1;
				// Completion needs exactly the requested range, 800 bytes for bytes=200-999. Any
				// other count, whether from an abort, a non-206 reply or a read error, sets the
				// URL's error status so the other parts stop at their next check.
				if (actualSize == size) {
					if (dpc != null) {
						dpc.onDownloadPartCompleted(dlObject.getUrl(), dlPartObject.getPart());
					}
				} else {
					// stop all other parts also
					DownloadStatus.getInstance().setError(dlObject.getUrl());
					if (dpc != null) {
						dpc.onDownloadPartError(dlObject.getUrl(), dlPartObject.getPart(),
								"server did not return expected number of bytes (" + size + ")");
					}
				}
			}
		}
	}
}
