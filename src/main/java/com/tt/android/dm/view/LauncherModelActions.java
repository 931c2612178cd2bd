/*
 * Seven action values, in ordinal order from mainActivityDatasLoading at zero to
 * fileThumbImageUpdate at six.
 */
package com.tt.android.dm.view;

public enum LauncherModelActions {
	mainActivityDatasLoading, mainActivityDatasLoaded, updateRequired, downloadUpdate, downloadFinished, playerProgressUpdate, fileThumbImageUpdate;
}
