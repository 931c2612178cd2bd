/*
 * Writes one log line per call to standard output in the form LEVEL | date | message, with the
 * date as day.month.year hours:minutes:seconds and zone offset. The methods are static and
 * synchronized on the class, so download threads never use the shared SimpleDateFormat at the same
 * moment or interleave their lines; a failed write is dropped silently.
 */
package com.cyvirix.downloadpool;

import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DPLogger {
	private static SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss Z");
	private static OutputStream out = System.out;

	public static synchronized void info(String s) {
		final StringBuffer sb = new StringBuffer();
		sb.append("INFO | ");
		sb.append(sdf.format(new Date()));
		sb.append(" | ");
		sb.append(s);
		sb.append("\n");
		try {
			out.write(sb.toString().getBytes());
		} catch (Exception ignore) {
			// fail gracefully
		}
	}

	public static synchronized void warning(String s) {
		final StringBuffer sb = new StringBuffer();
		sb.append("WARNING | ");
		sb.append(sdf.format(new Date()));
		sb.append(" | ");
		sb.append(s);
		sb.append("\n");
		try {
			out.write(sb.toString().getBytes());
		} catch (Exception ignore) {
			// fail gracefully
		}
	}

	public static synchronized void error(String s) {
		final StringBuffer sb = new StringBuffer();
		sb.append("ERROR | ");
		sb.append(sdf.format(new Date()));
		sb.append(" | ");
		sb.append(s);
		sb.append("\n");
		try {
			out.write(sb.toString().getBytes());
		} catch (Exception ignore) {
			// fail gracefully
		}
	}

}
