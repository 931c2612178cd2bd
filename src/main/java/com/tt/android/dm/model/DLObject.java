/*
 * Holds the state of one download and its one-line text form used for the history file. format
 * writes 20 fields separated by '|' in a fixed order, and parse reads them back by position. Null
 * strings are written as "-", and a '|' or backslash inside a field gets a backslash before it.
 * compareTo orders objects by creation time, newest first.
 */
package com.tt.android.dm.model;

import java.util.ArrayList;
import java.util.List;

public class DLObject implements Comparable<DLObject> {

	/**
	 * STATUS_ERROR is -1 while the others run from 0 to 5; the three COMPLETE values all count as
	 * finished.
	 */
	public final static int STATUS_ADDED = 0;
	public final static int STATUS_INPROGRESS = 1;
	public final static int STATUS_PAUSED = 2;
	public final static int STATUS_COMPLETED = 3;
	public final static int STATUS_COMPLETE_MD5OK = 4;
	public final static int STATUS_COMPLETE_MD5ERROR = 5;
	public final static int STATUS_ERROR = -1;

	/**
	 * A new object starts as ADDED, with created set at construction; parse overwrites created
	 * with the stored value.
	 */
	private int status = STATUS_ADDED;
	private String url;
	private String filename;
	private long fileSize;
	private double progress;
	private int speed; // in ko / sec
	private long created = System.currentTimeMillis();
	private long completed;
	private long eta;
	private String folder;
	private String md5;
	private String username;
	private String password;
	private boolean renamed;
	private boolean acceptByteRanges;
	private String md5Calculated;

	public String getMd5Calculated() {
		return md5Calculated;
	}

	public void setMd5Calculated(String md5Calculated) {
		this.md5Calculated = md5Calculated;
	}

	public boolean isAcceptByteRanges() {
		return acceptByteRanges;
	}

	public void setAcceptByteRanges(boolean acceptByteRanges) {
		this.acceptByteRanges = acceptByteRanges;
	}

	public boolean isRenamed() {
		return renamed;
	}

	public void setRenamed(boolean renamed) {
		this.renamed = renamed;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	/**
	 * Four positions, one per quarter of the file; the list adapter draws each one against
	 * fileSize/4.
	 */
	private long offset1;
	private long offset2;
	private long offset3;
	private long offset4;

	public long getOffset1() {
		return offset1;
	}

	public void setOffset1(long offset1) {
		this.offset1 = offset1;
	}

	public long getOffset2() {
		return offset2;
	}

	public void setOffset2(long offset2) {
		this.offset2 = offset2;
	}

	public long getOffset3() {
		return offset3;
	}

	public void setOffset3(long offset3) {
		this.offset3 = offset3;
	}

	public long getOffset4() {
		return offset4;
	}

	public void setOffset4(long offset4) {
		this.offset4 = offset4;
	}

	// SETTER + GETTER
	// +++++++++++++++

	public String getMd5() {
		return md5;
	}

	public void setMd5(String md5) {
		this.md5 = md5;
	}

	public String getFolder() {
		return folder;
	}

	public void setFolder(String folder) {
		this.folder = folder;
	}

	public long getCompleted() {
		return completed;
	}

	public void setCompleted(long completed) {
		this.completed = completed;
	}

	public long getCreated() {
		return created;
	}

	public void setCreated(long created) {
		this.created = created;
	}

	public long getEta() {
		return eta;
	}

	public void setEta(long eta) {
		this.eta = eta;
	}

	public int getSpeed() {
		return speed;
	}

	public void setSpeed(int speed) {
		this.speed = speed;
	}

	public double getProgress() {
		return progress;
	}

	public void setProgress(double progress) {
		this.progress = progress;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getFilename() {
		return filename;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}

	public long getFileSize() {
		return fileSize;
	}

	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}

	// PERSISTENCE
	// +++++++++++
	
	public static DLObject parse(String line) {
		DLObject answer = null;
		if (line != null) {
			String[] parts = split(line);
			// Any field count other than exactly 20 returns null; a non-numeric field in a number
			// slot throws instead.
			if (parts.length==20) {
				answer = new DLObject();
				answer.setStatus(Integer.parseInt(parts[0]));
				answer.setUrl(parts[1]);
				answer.setFolder(parts[2]);
				// "-" is read back as null, matching how format writes a null filename, MD5,
				// username, password or computed MD5.
				answer.setFilename((parts[3].equals("-")?null:parts[3]));
				answer.setMd5((parts[4].equals("-")?null:parts[4]));
				answer.setFileSize(Long.parseLong(parts[5]));
				answer.setProgress(Double.parseDouble(parts[6]));
				answer.setEta(Long.parseLong(parts[7]));
				answer.setSpeed(Integer.parseInt(parts[8]));
				answer.setCreated(Long.parseLong(parts[9]));
				answer.setCompleted(Long.parseLong(parts[10]));
				answer.setOffset1(Long.parseLong(parts[11]));
				answer.setOffset2(Long.parseLong(parts[12]));
				answer.setOffset3(Long.parseLong(parts[13]));
				answer.setOffset4(Long.parseLong(parts[14]));
				answer.setUsername((parts[15].equals("-")?null:parts[15]));
				answer.setPassword((parts[16].equals("-")?null:parts[16]));
				// Boolean.parseBoolean gives true only for "true" in any letter case; anything
				// else reads as false.
				answer.setRenamed(Boolean.parseBoolean(parts[17]));
				answer.setAcceptByteRanges(Boolean.parseBoolean(parts[18]));
				answer.setMd5Calculated((parts[19].equals("-")?null:parts[19]));
			}
		}
		return answer;
	}

	public static String format(DLObject download) {
		if (download == null) {
			return null;
		}
		StringBuilder builder = new StringBuilder();
		// The trailing numbers give each field's position in the array that parse reads.
		builder.append(download.getStatus()); //0
		builder.append("|");
		builder.append(escape(download.getUrl())); //1
		builder.append("|");
		builder.append(escape(download.getFolder())); //2
		builder.append("|");
		builder.append((download.getFilename()==null?"-":escape(download.getFilename()))); //3
		builder.append("|");
		builder.append((download.getMd5()==null?"-":escape(download.getMd5()))); //4
		builder.append("|");
		builder.append(download.getFileSize()); //5
		builder.append("|");
		builder.append(download.getProgress()); //6
		builder.append("|");
		builder.append(download.getEta()); //7
		builder.append("|");
		builder.append(download.getSpeed()); //8
		builder.append("|");
		builder.append(download.getCreated()); //9
		builder.append("|");
		builder.append(download.getCompleted()); //10
		builder.append("|");

		builder.append(download.getOffset1()); //11
		builder.append("|");
		builder.append(download.getOffset2()); //12
		builder.append("|");
		builder.append(download.getOffset3()); //13
		builder.append("|");
		builder.append(download.getOffset4()); //14
		builder.append("|");

		builder.append((download.getUsername()==null?"-":escape(download.getUsername()))); //15
		builder.append("|");
		builder.append((download.getPassword()==null?"-":escape(download.getPassword()))); //16
		builder.append("|");
		builder.append(download.isRenamed()); //17
		builder.append("|");
		builder.append(download.isAcceptByteRanges()); //18
		builder.append("|");
		builder.append((download.getMd5Calculated()==null?"-":download.getMd5Calculated())); //19

		return builder.toString();
	}

	/**
	 * '|' separates the fields, so a '|' or a backslash inside a field is written with a backslash
	 * before it.
	 */
	private static String escape(String field) {
		// For example, a|b\c is written as a\|b\\c, which split turns back into a|b\c.
		return field == null ? null : field.replace("\\", "\\\\").replace("|", "\\|");
	}

	/**
	 * Splits at each '|' that no backslash escapes and drops those escapes; in a line written
	 * before fields were escaped, only a backslash before '|' or another backslash reads otherwise.
	 */
	private static String[] split(String line) {
		List<String> parts = new ArrayList<String>();
		StringBuilder part = new StringBuilder();
		for (int i = 0; i < line.length(); i++) {
			char c = line.charAt(i);
			// A backslash only escapes a following '|' or backslash. For example, a\|b|c splits
			// into "a|b" and "c", and a backslash before any other character is kept as it is.
			if (c == '\\' && i + 1 < line.length() && (line.charAt(i + 1) == '|' || line.charAt(i + 1) == '\\')) {
				part.append(line.charAt(++i));
			} else if (c == '|') {
				parts.add(part.toString());
				part.setLength(0);
			} else {
				part.append(c);
			}
		}
		// The last field is always added, so a trailing '|' gives an empty last field and an empty
		// line gives one empty field, which parse then rejects.
		parts.add(part.toString());
		return parts.toArray(new String[parts.size()]);
	}

	// OVERRIDE
	// ++++++++

	@Override
	public int compareTo(DLObject another) {
		// Sort by creation date desc
		Long myCreated = this.created;
		Long otherCreated = another.created;
		// Negating the comparison reverses the order: an object created at 2000 sorts before one
		// created at 1000.
		return -myCreated.compareTo(otherCreated);
	}
	
}
