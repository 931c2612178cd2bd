/*
 * Holds one download's request settings, credentials, per-part resume offsets and progress as
 * plain mutable fields. Each getter returns what its setter stored, with no checks or derived
 * values. Because the download's workers all share one object, keeping size, offsets and the
 * transferred count consistent is up to the code that writes them.
 */
package com.cyvirix.downloadpool;

/**
 * One requested download, filled in by DownloadPool and then shared by the DownloadWorker and all
 * of its DownloadPartWorkers. Sizes, offsets and the transferred count are in bytes.
 */
public class DownloadObject {
	private String url;
	private String name;
	private String folder;
	private boolean overWrite;
	/**
	 * The pool tests expect an upper-case expected digest to pass as well, so the comparison with
	 * the calculated MD5 ignores case.
	 */
	private String md5;
	private boolean continued;
	/**
	 * Each offset is added to its part's start when resuming. With a 2,000,000-byte file in four
	 * parts, part 2 starts at 500,000, so an offset of 1,000 makes it ask for bytes=501000-999999.
	 */
	private long offset1;
	private long offset2;
	private long offset3;
	private long offset4;
	private String username;
	private String password;
	/** -1 while the size is unknown. */
	private long size = -1;
	private long transferred;

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	/**
	 * Null until the client or the worker sets a name.
	 */
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * The folder the file is written to, as set by setTargetFolder.
	 */
	public String getFolder() {
		return folder;
	}

	/**
	 * The setter is named setTargetFolder while the getter is getFolder.
	 */
	public void setTargetFolder(String folder) {
		this.folder = folder;
	}

	public boolean isOverWrite() {
		return overWrite;
	}

	public void setOverWrite(boolean overWrite) {
		this.overWrite = overWrite;
	}

	public String getMd5() {
		return md5;
	}

	public void setMd5(String md5) {
		this.md5 = md5;
	}

	/**
	 * Marks a resumed download. Nothing reads it back yet.
	 */
	public void setContinued(boolean continued) {
		this.continued = continued;
	}

	/**
	 * Bytes of part 1 already written by an earlier run; offsets 2 to 4 likewise.
	 */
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
	 * Total size in bytes, or -1 when unknown.
	 */
	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	/**
	 * Bytes transferred so far, summed over all parts.
	 */
	public long getTransferred() {
		return transferred;
	}

	public void setTransferred(long transferred) {
		this.transferred = transferred;
	}

}
