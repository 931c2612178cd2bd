/*
 * Six state values, with ordinals from zero for mainActivity through five for fileManager.
 */
package com.tt.android.dm.view;

public enum ModelStates {
	mainActivity, browser, downloads, options, player, fileManager
}
