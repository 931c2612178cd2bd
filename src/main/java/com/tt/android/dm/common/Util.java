/*
 * Static helpers that turn raw download numbers into display text and build simple dialogs.
 * Durations are whole seconds cut down to the largest unit that fits. Sizes step by 1024 and keep
 * one decimal. Timestamps are epoch milliseconds shown through two fixed date patterns. Negative
 * or out-of-range inputs give "--" instead of a value.
 */
package com.tt.android.dm.common;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import com.tt.android.dm.model.HistoryObject;
import com.tt.android.dm.view.R;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Util {

	/**
	 * Shared by formatProgress; the "0.0" pattern always keeps exactly one decimal, so 42.57 shows
	 * as "42.6" and 7 as "7.0".
	 */
	private static DecimalFormat df = new DecimalFormat("0.0");
	private static SimpleDateFormat sdfShort = new SimpleDateFormat("dd.MM.yyyy");
	private static SimpleDateFormat sdfLong = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");

	/**
	 * Tests the largest unit first and returns only that one, cut down by integer division: 7265
	 * seconds gives 7265/60/60 = 2, so "2 h", and the remaining minutes are dropped; any negative
	 * value gives "--".
	 */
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

	/**
	 * Only 0 to 100 inclusive is shown; a negative value or anything above 100 gives "--".
	 */
	public static String formatProgress(double progress) {
		if (progress >= 0 && progress <= 100) {
			return df.format(progress) + " %";
		}
		return "--";
	}

	/**
	 * Uses the same largest-unit-first order as formatTimeTaken, but keeps one decimal: 1536 bytes
	 * gives 1536/1024 = 1.5, so "1.5 kB". Values under 1024 stay whole bytes, and negative sizes
	 * give "--".
	 */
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

	/**
	 * time is epoch milliseconds; only the day, month and year are kept.
	 */
	public static String formatTimeShort(long time) {
		return sdfShort.format(new Date(time));
	}

	public static String formatTimeLong(long time) {
		return sdfLong.format(new Date(time));
	}

	/** An error dialog with an OK button that closes it. */
	public static AlertDialog createOopsDialog(Context ctx, String msg) {
		return new AlertDialog.Builder(ctx).setTitle("Oops").setMessage(msg).setPositiveButton("OK", null).create();
	}

	/** The dialog shown instead of leaving: an OK button closes it and the screen stays. */
	public static AlertDialog createExitDialog(Context ctx, String msg) {
		return new AlertDialog.Builder(ctx).setTitle("Exit").setMessage(msg).setPositiveButton("OK", null).create();
	}

	/** A dialog showing a history entry, with the buttons detail_cancel and detail_open (no listeners yet). */
	public static Dialog details(Context ctx, HistoryObject ho) {
		Dialog d = new Dialog(ctx);
		d.setContentView(R.layout.detail);
		// The history entry's name becomes the dialog title.
		d.setTitle(ho.getName());
		((TextView) d.findViewById(R.id.detail_info)).setText("URL: " + ho.getUrl()
				+ "\nFolder: " + ho.getSaveFolder() + "\nSize: " + ho.getSize() + "\nTime: " + ho.getTime());
		return d;
	}

	/** Seconds as h:mm:ss, e.g. 3725 gives 1:02:05; "--" when negative. */
	public static String formatETA(long seconds) {
		if (seconds < 0) {
			return "--";
		}
		// Hours are never wrapped into days, so 90000 seconds gives "25:00:00".
		return String.format("%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
	}

}
