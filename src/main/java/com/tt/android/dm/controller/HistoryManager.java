package com.tt.android.dm.controller;

import android.content.Context;

import com.tt.android.dm.common.Util;
import com.tt.android.dm.model.HistoryObject;
import com.tt.android.dm.model.ListObject;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Scanner;

/**
 * Manages the Downloads History
 * 
 */
public enum HistoryManager {
	/**
	 * The single enum constant is the one shared instance, so the synchronized add serializes all
	 * writers on it.
	 */
	INSTANCE;

	public static final String HISTORY_FILE = "download-history.csv";

	/**
	 * Clears the history file
	 * @param ctx Application context
	 * @throws Exception
	 */
	public void clear(Context ctx) throws Exception {
		ctx.deleteFile(HISTORY_FILE);
	}

	/**
	 * Adds to the download history
	 * @param listObject  Corresponding List Object
	 * @param ctx Application context
	 */
	public synchronized void add(ListObject listObject, Context ctx) {
		// Each entry is one line: url, filename, epoch millis, size, folder. getHistory splits on
		// ", ", so a comma in a URL stays in it; a ", " in a field shifts the columns it reads back.
		StringBuffer sb = new StringBuffer();
		sb.append(listObject.getUrl());
		sb.append(", ");
		sb.append(listObject.getFilename());
		sb.append(", ");
		sb.append(System.currentTimeMillis());
		sb.append(", ");
		sb.append(listObject.getFileSize());
		sb.append(", ");
		sb.append(listObject.getFolder());
		BufferedWriter bw = null;
		try {
			// MODE_APPEND keeps earlier lines, so entries build up until clear deletes the file.
			bw = new BufferedWriter(new OutputStreamWriter(ctx.openFileOutput(HISTORY_FILE, Context.MODE_APPEND)));
			bw.append(sb.toString());
			bw.append("\n");
		} catch (Exception e) {
			Util.createOopsDialog(ctx, "An unexpected error occurred:\n\n- Problem adding download history\n- Log saved to error.log").show();
			e.printStackTrace();
		} finally {
			if (bw != null) {
				try {
					bw.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Read all history items
	 * @param ctx Application context
	 * @return List of HistoryObject
	 */
	public List<HistoryObject> getHistory(Context ctx) {
		List<HistoryObject> history = new ArrayList<HistoryObject>();
		BufferedReader br = null;
		try {
			br = new BufferedReader(new InputStreamReader(ctx.openFileInput(HISTORY_FILE)));
			String line = null;
			while ((line = br.readLine()) != null) {
				HistoryObject ho = new HistoryObject();
				Scanner st = new Scanner(line).useDelimiter(", ");
				// A line with fewer than five tokens throws here or at the folder field and ends
				// the loop. Lines read before it are still returned.
				ho.setUrl(st.next().trim());
				ho.setName(st.next().trim());
				try {
					long time = Long.parseLong(st.next().trim());
					Date d = new Date(time);
					ho.setTime(new SimpleDateFormat("dd.MM.yyyy HH:mm").format(d));
				} catch (Exception e) {
					ho.setTime("N/A");
				}
				try {
					long fileSize = Long.parseLong(st.next().trim());
					// Sizes over 1024 bytes also show the raw count, e.g. 2048 gives
					// formatSize(2048) + " (2048)".
					if (fileSize > 1024) {
						ho.setSize(Util.formatSize(fileSize) + " (" + fileSize + ")");
					} else {
						ho.setSize(Util.formatSize(fileSize));
					}
				} catch (Exception e) {
					ho.setSize("N/A");
				}
				ho.setSaveFolder(st.next().trim());
				// The file runs oldest first, so inserting at the front lists the newest first.
				history.add(0, ho);
			}
		} catch (FileNotFoundException fnfe) {
			// No history has been written yet
		} catch (Exception e) {
			Util.createOopsDialog(ctx, "An unexpected error occurred:\n\n- Problem loading download history\n- Log saved to error.log").show();
			e.printStackTrace();
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return history;
	}
}
