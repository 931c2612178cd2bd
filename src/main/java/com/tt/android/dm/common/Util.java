package com.tt.android.dm.common;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Util {

	private static DecimalFormat df = new DecimalFormat("0.0");
	private static SimpleDateFormat sdfShort = new SimpleDateFormat("dd.MM.yyyy");
	private static SimpleDateFormat sdfLong = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");

	public static String formatTimeTaken(long time) {
		if (time >= 60*60*24) {
			return ""+(time/60/60/24)+" d";
		}
		if (time >= 60*60) {
			return ""+(time/60/60)+" h";
		}
		if (time >= 60) {
			return ""+(time/60)+" m";
		}
		if (time >= 0) {
			return ""+(time)+" s";
		}
		return "--";
	}

	public static String formatProgress(double progress) {
		if (progress >= 0 && progress <= 100) {
			return df.format(progress) + " %";
		}
		return "--";
	}

	public static String formatSize(long size) {
		if (size >= 1024*1024*1024) {
			double sizeInGb = ((size*1.0)/1024/1024/1024);
			DecimalFormat df = new DecimalFormat("0.0");
			return ""+df.format(sizeInGb)+" GB";
		}
		if (size >= 1024*1024) {
			double sizeInMb = ((size*1.0)/1024/1024);
			DecimalFormat df = new DecimalFormat("0.0");
			return ""+df.format(sizeInMb)+" MB";
		}
		if (size >= 1024) {
			double sizeInKb = ((size*1.0)/1024);
			DecimalFormat df = new DecimalFormat("0.0");
			return ""+df.format(sizeInKb)+" kB";
		}
		if (size >= 0) {
			return ""+size+" B";
		}
		return "--";
	}

	public static String formatTimeShort(long time) {
		return sdfShort.format(new Date(time));
	}

	public static String formatTimeLong(long time) {
		return sdfLong.format(new Date(time));
	}

}
