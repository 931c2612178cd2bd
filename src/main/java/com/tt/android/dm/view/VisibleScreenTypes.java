/*
 * Enumerates eight screen kinds: five numbered web views and three other screens.
 */
package com.tt.android.dm.view;

public enum VisibleScreenTypes {
	webView1, webView2, webView3, webView4, webView5, downloadManager, fileManager, musicPlayer; 
}
