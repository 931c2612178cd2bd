/*
 * Fixed names and paths for data kept on external storage and in plain files. The path constants
 * call Environment.getExternalStorageDirectory, so they are not compile-time constants and are set
 * once when the class initializes.
 */
package com.tt.android.dm.view;

import android.os.Environment;

final class DefinedConstants {
	
	public static final String DataFilesFolder = "/datas";
	public static final String DataHomePage = "file://" + Environment.getExternalStorageDirectory() + "/datas/index.html";
	public static final String DataHomePagePath = Environment.getExternalStorageDirectory() + "/datas/index.html";
	public static final String DataHomePageSprite = Environment.getExternalStorageDirectory() + "/datas/images/sprite.png"; 
	/**
	 * These file names carry no directory part, unlike the path constants above.
	 */
	public static final String DataPrefsFile = "preferences.prf";
	public static final String DataUuidFile = "installion";
	public static final String DataHomePageTrans = Environment.getExternalStorageDirectory() + "/datas/images/trans.png";
	public static final String DataHomePageBg2 = Environment.getExternalStorageDirectory() + "/datas/images/bg2.png";
	public static final String DataLogsFile = "logs.txt";

}
