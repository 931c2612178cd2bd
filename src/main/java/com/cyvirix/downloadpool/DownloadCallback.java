/*
 * Events a download reports for its URL: confirmed file info, pause, authentication needed,
 * progress, completion, MD5 check outcome and errors; DownloadPartWorker calls
 * onDownloadProgressChanged with byte counts and a speed value.
 */
package com.cyvirix.downloadpool;

public interface DownloadCallback {

	public void onDownloadFileInfoConfirmed(String url, String name, boolean altered, long size, boolean resumable);

	public void onDownloadPaused(String url);

	public void onDownloadAuthenticationRequired(String url);

	public void onDownloadProgressChanged(String url, long transferred, long size, long speed);

	public void onDownloadCompleted(String url);

	public void onDownloadMD5Passed(String url, String expectedMD5, String calculatedMD5);

	public void onDownloadMD5Failed(String url, String expectedMD5, String calculatedMD5);

	public void onDownloadError(String url, String info);

}
