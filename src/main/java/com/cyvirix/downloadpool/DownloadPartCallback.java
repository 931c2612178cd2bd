package com.cyvirix.downloadpool;

/**
 * Per-part events. threadID receives the part number from the part object, not the worker id.
 */
public interface DownloadPartCallback {

	public void onDownloadPartProgressChanged(String url, int threadID, long transferred, long size, long speed);

	public void onDownloadPartCompleted(String url, int threadID);

	public void onDownloadPartError(String url, int threadID, String info);

}
