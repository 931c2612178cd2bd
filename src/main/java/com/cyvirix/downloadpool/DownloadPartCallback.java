package com.cyvirix.downloadpool;

/**
 * Per-part events. part is the part number from the part object, not the worker id.
 */
public interface DownloadPartCallback {

	public void onDownloadPartProgressChanged(String url, int part, long transferred, long size, long speed);

	public void onDownloadPartCompleted(String url, int part);

	public void onDownloadPartError(String url, int part, String info);

}
