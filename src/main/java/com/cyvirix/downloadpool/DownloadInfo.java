/*
 * Records the outcome of one probe request for a URL: its status, total length, file name and
 * whether byte ranges work. Each value is set and read back as is, with nothing checked or
 * derived.
 */
package com.cyvirix.downloadpool;

/**
 * What the probe request (Range: bytes=0-0) learned about a URL.
 */
public class DownloadInfo {
	private int responseCode;
	/** -1 while no length was found. */
	private long contentLength = -1;
	private String filename;
	/**
	 * Starts false, so a probe that never sets it counts as a server without range support.
	 */
	private boolean acceptByteRanges;

	/**
	 * HTTP status of the probe.
	 */
	public int getResponseCode() {
		return responseCode;
	}

	public void setResponseCode(int responseCode) {
		this.responseCode = responseCode;
	}

	/**
	 * Total file size in bytes, or -1 when unknown.
	 */
	public long getContentLength() {
		return contentLength;
	}

	public void setContentLength(long contentLength) {
		this.contentLength = contentLength;
	}

	/**
	 * Null when neither the URL nor a Content-Disposition header gave a name.
	 */
	public String getFilename() {
		return filename;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}

	/**
	 * True when the server answered the probe with 206 Partial Content.
	 */
	public boolean isAcceptByteRanges() {
		return acceptByteRanges;
	}

	public void setAcceptByteRanges(boolean acceptByteRanges) {
		this.acceptByteRanges = acceptByteRanges;
	}

}
