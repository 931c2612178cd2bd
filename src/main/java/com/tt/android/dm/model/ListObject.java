/*
 * Mutable model for one download entry: its source URL, target folder and filename, size, speed,
 * ETA, per-part and total progress, checksum state, and whether the server honours byte ranges.
 * HistoryManager.add reads the URL, filename, size and folder from it to write a history line. It
 * is Serializable, and its natural ordering is by URL alone.
 */
package com.tt.android.dm.model;

import java.io.Serializable;

/**
 * Model for List Object
 */
public class ListObject implements Comparable<ListObject>, Serializable {

	/**
	 * Current MD5 Checksum state *
	 */
	public static final int MD5_NOT_CHECKED = 0, MD5_CHECKED_PASSED = 1, MD5_CHECKED_FAILED = 2;

	/**
	 * All three are null after the no-arg constructor until their setters run.
	 */
	private String url, folder, filename;
	private long fileSize;
	private long eta = 0;
	private int rate = 0;
	private int totalProgress = 0;
	/**
	 * Four independent part counters; nothing here ties them to totalProgress, so callers must
	 * update each one.
	 */
	private int part1Progress = 0;
	private int part2Progress = 0;
	private int part3Progress = 0;
	private int part4Progress = 0;
	/**
	 * Meant to hold one of the three MD5_ constants above; setMd5 accepts any int without checking
	 * its range.
	 */
	private int md5 = MD5_NOT_CHECKED;

	/**
	 * Determines if this item has already been renamed *
	 */
	private boolean renamed = false;

	/**
	 * Does this item support byte ranges? *
	 */
	private boolean acceptByteRanges = false;

	/**
	 * Leaves url null, and compareTo dereferences url, so such an object cannot be ordered until
	 * setUrl is called.
	 */
	public ListObject() {}

	/**
	 * Constructor
	 * @param url URL
	 * @param folder Filesystem folder
	 * @param filename Filename (initial)
	 */
	public ListObject(String url, String folder, String filename) {
		this.url = url;
		this.folder = folder;
		this.filename = filename;
	}

	/**
	 * Get the checksum status *
	 */
	public int getMd5() {
		return md5;
	}

	/**
	 * Set the md5 checksumming status *
	 */
	public void setMd5(int md5) {
		this.md5 = md5;
	}

	/**
	 * @return the renamed
	 */
	public boolean isRenamed() {
		return renamed;
	}

	/**
	 * @param renamed the renamed to set
	 */
	public void setRenamed(boolean renamed) {
		this.renamed = renamed;
	}

	public boolean isAcceptByteRanges() {
		return acceptByteRanges;
	}

	public void setAcceptByteRanges(boolean acceptByteRanges) {
		this.acceptByteRanges = acceptByteRanges;
	}

	public long getFileSize() {
		return fileSize;
	}

	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}

	public String getFilename() {
		return filename;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}

	public String getFolder() {
		return folder;
	}

	public void setFolder(String folder) {
		this.folder = folder;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public long getEta() {
		return eta;
	}

	public void setEta(long eta) {
		this.eta = eta;
	}

	public int getRate() {
		return rate;
	}

	public void setRate(int rate) {
		this.rate = rate;
	}

	public int getTotalProgress() {
		return totalProgress;
	}

	public void setTotalProgress(int totalProgress) {
		this.totalProgress = totalProgress;
	}

	public int getPart1Progress() {
		return part1Progress;
	}

	public void setPart1Progress(int part1Progress) {
		this.part1Progress = part1Progress;
	}

	public int getPart2Progress() {
		return part2Progress;
	}

	public void setPart2Progress(int part2Progress) {
		this.part2Progress = part2Progress;
	}

	public int getPart3Progress() {
		return part3Progress;
	}

	public void setPart3Progress(int part3Progress) {
		this.part3Progress = part3Progress;
	}

	public int getPart4Progress() {
		return part4Progress;
	}

	public void setPart4Progress(int part4Progress) {
		this.part4Progress = part4Progress;
	}

	@Override
	public int compareTo(ListObject another) {
		return url.compareTo(another.getUrl());
	}

}
