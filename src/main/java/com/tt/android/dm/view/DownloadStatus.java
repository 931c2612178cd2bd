/*
 * Has one state, initialized, which is the type DownloadItem.setStatus takes.
 */
package com.tt.android.dm.view;

/**
 * State of a DownloadItem.
 */
public enum DownloadStatus {
	initialized
}
