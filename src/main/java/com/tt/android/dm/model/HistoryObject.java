/*
 * Holds one history entry as display-ready strings, so nothing here parses or formats the time or
 * size. Each getter returns what its setter stored, or null until it is set.
 */
package com.tt.android.dm.model;

/**
 * One entry of the download history, as HistoryManager reads it back: the time and size come
 * already formatted for display.
 */
public class HistoryObject {
	private String url, name, time, size, saveFolder;

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getSize() {
		return size;
	}

	public void setSize(String size) {
		this.size = size;
	}

	public String getSaveFolder() {
		return saveFolder;
	}

	public void setSaveFolder(String saveFolder) {
		this.saveFolder = saveFolder;
	}

}
