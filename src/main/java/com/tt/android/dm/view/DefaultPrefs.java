/*
 * Holds default settings as mutable static fields, so any class in the package can read and
 * overwrite them for the whole process. The values cover start sites and bookmarks, search
 * engines, feature switches, ad and home page addresses, and download folders. The folder paths
 * are computed once from the external storage directory when the class is first initialized.
 */
package com.tt.android.dm.view;

import android.os.Environment;

/**
 * Package-private and final, so nothing outside this package can reach these defaults and the
 * class cannot be subclassed.
 */
final class DefaultPrefs {

	public static String type = "1";
	public static String vers = "426";
	public static String defaultUrl = "Default";
	
	public static String topAppsUrl = "http://top-apps.example/";
	public static String appShortUrl = "http://app-host.example/";
	public static String admobAccountIdBanner = "ca-app-pub-0000000000000000/0000000000";
	public static String admobAccountIdMRect = "ca-app-pub-0000000000000000/0000000000";
	
	public static String[] defaultSites = 
		{
			"http://www.google.com", 
			"http://www.youtube.com", 
			"http://m.yahoo.com",
			"http://twitter.com",
			"http://facebook.com"
		};
	
	public static String[] defaultBookmarks =
		{
			"http://www.google.com",
			"http://m.youtube.com",
			"http://m.yahoo.com",
			"http://mobile.twitter.com",
			"http://m.facebook.com"
		};
	
	/**
	 * A flat array read in groups of three: display name, query URL prefix ending in its query
	 * parameter, and icon URL. Engine k starts at index 3*k, so these 12 strings hold 4 engines,
	 * and any added engine needs all three entries to keep later groups aligned.
	 */
	public static String[] searchSites = 
		{
			"Google", 
			"https://www.google.com/search?q=",
			"http://app-host.example/php/img/search_google.png",
			"Youtube",
			"http://www.youtube.com/results?search_query=",
			"http://app-host.example/php/img/search_youtube.png",
			"Yahoo",
			"http://m.yahoo.com/w/search?p=",
			"http://app-host.example/php/img/search_yahoo.png",
			"Twitter",
			"https://mobile.twitter.com/search?q=",
			"http://app-host.example/php/img/search_twitter.png"
		};
	
	public static boolean isBrowserLogEnabled = true;
	public static boolean isJavaScriptEnabled = true;
	public static String userAgent = "Default";
	
	public static boolean isAlternativeBannerAdsEnabled = false;
	public static String alternativeBannerAdsUrl = "http://app-host.example/php/alternativebannerads.php";
	
	public static boolean isAlternativeFullscreenAdsEnabled = false;
	public static String alternativeFullscreenAdsUrl = "http://app-host.example/php/alternativefullscreenads.php";
	public static Long fullScreenAdRefreshRate = 60000L;
	
	public static String feedbackUrl = "http://app-host.example/mobile/feedback2.htm";
	public static String rateAppUrl = "http://app-host.example/mobile/feedback2.htm";
	
	public static String harlemShakeMp3 = "http://app-host.example/php/img/harlem_shake.mp3";
	
	public static String gcmProjectId = "YOUR_GCM_PROJECT_ID";
	public static String gcmRegId = "notregistered";
	
	public static boolean isMobileNetworkEnabled = true;
	
	public static int bufferSize = 1024;
	
	public static String homePageVersion = "132";
	public static String homePageLocationUrl = "http://app-host.example/php/mobilehomepage.html";
	public static String homePageSpriteUrl = "http://app-host.example/php/img/spriteand.png";
	
	public static boolean isNotificationsEnabled = true;
	public static boolean isAnimationsEnabled = false;
	public static boolean isDownloadSoundEnabled = false;
	public static boolean isSwipeGesturesEnabled = false;
	public static boolean isDownloaderSpeedEnabled = false;
	public static boolean isDownloaderPartsEnabled = false;
	public static boolean isSendBackgroundEnabled = false;
	
	public static String userAgentAddition = "/4.05d.1002.m7";
	
	/**
	 * Each folder is computed when the class initializes, so a later change of the storage
	 * directory is not reflected. The type folders are built as separate strings under the same
	 * base path, so reassigning downloadMainFolder at runtime does not move them.
	 */
	public static String downloadMainFolder = Environment.getExternalStorageDirectory().toString() + "/FDDM";
	public static String downloadApkFolder = Environment.getExternalStorageDirectory().toString() + "/FDDM/Apk";
	public static String downloadMusicFolder = Environment.getExternalStorageDirectory().toString() + "/FDDM/Music";
	public static String downloadImageFolder = Environment.getExternalStorageDirectory().toString() + "/FDDM/Image";
	public static String downloadVideoFolder = Environment.getExternalStorageDirectory().toString() + "/FDDM/Video";
	public static String downloadOtherFolder = Environment.getExternalStorageDirectory().toString() + "/FDDM/Other";
	public static boolean isUseMainFolder = true;
	public static int selectedSearchEngineId = 1;
	
	public static int parallelDownloadPart = 4;
	
	public static boolean isInterstatialAdsEnabled = true;
	public static String admobAccountIdInterstatial = "ca-app-pub-0000000000000000/1111111111";
	
	public static boolean policyAccepted = false;
	
	public static String videoSearchSiteUrl1 = "http://www.dailymotion.com/search/";
	
	public static boolean isPinSightAdsEnabled = false;
	
}
