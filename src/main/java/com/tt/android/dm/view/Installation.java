/*
 * Gives a per-installation id. The first call writes a random UUID to a file on external storage,
 * and every call then reads the whole file back as UTF-8. The method is synchronized, so two first
 * calls within this process cannot both create the file.
 */
package com.tt.android.dm.view;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.UUID;

/**
 * The id of this installation: a random id made on the first call and kept in the file
 * DefinedConstants.DataUuidFile under the external storage folder DefinedConstants.DataFilesFolder.
 */
public class Installation {

	public static synchronized String id() {
		File folder = new File(Environment.getExternalStorageDirectory() + DefinedConstants.DataFilesFolder);
		File file = new File(folder, DefinedConstants.DataUuidFile);
		try {
			if (!file.exists()) {
				folder.mkdirs();
				try (FileOutputStream out = new FileOutputStream(file)) {
					out.write(UUID.randomUUID().toString().getBytes("UTF-8"));
				}
			}
			try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
				// The whole file is read, so the result is whatever the file holds, not only the
				// length of a UUID.
				byte[] bytes = new byte[(int) in.length()];
				in.readFully(bytes);
				return new String(bytes, "UTF-8");
			}
		} catch (IOException e) {
			// I/O failures become unchecked, so MyAdTracker's catch-all sees them as ordinary
			// exceptions.
			throw new RuntimeException(e);
		}
	}
}
