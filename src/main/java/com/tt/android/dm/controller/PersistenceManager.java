/*
 * Keeps a download history as a text file in the app's private storage, one DLObject.format line
 * per download. write appends a line and get reads every line back through DLObject.parse. clear
 * deletes the file, so the next write starts a new one. clear and write are synchronized on this
 * instance, so they never run at the same time on it.
 */
package com.tt.android.dm.controller;

import android.content.Context;

import com.tt.android.dm.model.DLObject;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;

public class PersistenceManager {

	private static final String LOG_FILE = "download-history.log";

	private Context context;

	public PersistenceManager(Context context) {
		this.context = context;
	}

	public synchronized void clear() {
		context.deleteFile(LOG_FILE);
	}

	public synchronized boolean write(DLObject download) {
		boolean res = false;
		// format returns null only for a null download; then nothing is written and the method
		// returns false.
		String line = DLObject.format(download);
		if (line != null) {
			BufferedWriter bw = null;
			try {
				// MODE_APPEND creates the file when it is missing and otherwise adds to its end,
				// so earlier entries are kept.
				FileOutputStream fos = context.openFileOutput(LOG_FILE, Context.MODE_APPEND);
				bw = new BufferedWriter(new OutputStreamWriter(fos));
				bw.append(line);
				bw.append("\n");
				// The line is still only buffered here; it reaches the file when bw is closed in
				// the finally block.
				res = true;
			} catch (Exception e) {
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
		return res;
	}

	/**
	 * Reads through the context passed in, not the one held by this instance.
	 */
	public List<DLObject> get(Context context) {
		List<DLObject> answer = new ArrayList<DLObject>();
		BufferedReader br = null;
		try {
			String line = null;
			br = new BufferedReader(new InputStreamReader(context.openFileInput(LOG_FILE)));
			while((line = br.readLine()) != null) {
				// Lines that don't split into exactly 20 fields come back null and are skipped; a
				// bad number throws, ends the loop, and the entries read so far are still
				// returned.
				DLObject d = DLObject.parse(line);
				if (d != null) {
					answer.add(d);
				}
			}
		} catch (FileNotFoundException e1) {
			// ignore
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (br!=null) {
				try {
					br.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		// With no history file yet, the FileNotFoundException is ignored and this list is empty.
		return answer;
	}

}
