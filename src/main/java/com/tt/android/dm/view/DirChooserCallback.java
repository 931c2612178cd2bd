/*
 * Receives the absolute path of the folder chosen in DirChooser.
 */
package com.tt.android.dm.view;

public interface DirChooserCallback {
	public void dirSelected(String dir);
}
