/*
 * Bundles a file offered for download with its source page, name, kind and the request headers to
 * send; everything but the status is a public field set directly.
 */
package com.tt.android.dm.view;

/**
 * A file offered for download: its address, the page it came from, its name and kind, and the
 * request properties sent with it.
 */
public class DownloadItem {
	public String url;
	public String fromPage;
	public String fileName;
	public FileTypes fileType;
	public String userAgent;
	public String cookie;
	public String auth;

	private DownloadStatus status;

	public DownloadItem(String url) {
		this.url = url;
	}

	public void setStatus(DownloadStatus status) {
		this.status = status;
	}
}
