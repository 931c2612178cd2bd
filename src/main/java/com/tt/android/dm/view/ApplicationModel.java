/*
 * Appends a line of text to a log file on external storage, creating the folder first and opening
 * the file in append mode on every call.
 */
package com.tt.android.dm.view;

import android.os.Environment;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * The app's log: appendLog adds a line to DefinedConstants.DataLogsFile under the external storage
 * folder DefinedConstants.DataFilesFolder.
 */
public class ApplicationModel {

	/**
	 * Synchronized on the class, so concurrent calls write their lines one after another.
	 */
	public static synchronized void appendLog(String text) {
		File folder = new File(Environment.getExternalStorageDirectory() + DefinedConstants.DataFilesFolder);
		folder.mkdirs();
		try (PrintWriter out = new PrintWriter(new FileWriter(new File(folder, DefinedConstants.DataLogsFile), true))) {
			out.println(text);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
