/*
 * Describes one byte range of a download and how much of it an earlier run already wrote, as plain
 * fields. With start 500,000, end 999,999 and offset 1,000, the part continues from byte 501,000.
 */
package com.cyvirix.downloadpool;

/**
 * One byte range of a download. start and end are inclusive byte positions in the file, and
 * offset counts the bytes of this range already written by an earlier run.
 */
public class DownloadPartObject {
	private int part;
	private long start;
	/**
	 * Inclusive, so a part covers end - start + 1 bytes: 0 to 74,999 is 75,000 bytes.
	 */
	private long end;
	private long offset;
	private long transferred;

	/**
	 * Part number, starting at 1.
	 */
	public int getPart() {
		return part;
	}

	public void setPart(int part) {
		this.part = part;
	}

	public long getStart() {
		return start;
	}

	public void setStart(long start) {
		this.start = start;
	}

	public long getEnd() {
		return end;
	}

	public void setEnd(long end) {
		this.end = end;
	}

	public long getOffset() {
		return offset;
	}

	public void setOffset(long offset) {
		this.offset = offset;
	}

	/**
	 * Set to the offset when the part starts. Nothing reads it back yet.
	 */
	public void setTransferred(long transferred) {
		this.transferred = transferred;
	}

}
