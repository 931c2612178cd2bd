/*
 * Downloads a home page and its sprite image in the background. The first parameter is the page
 * URL, whose content is streamed in 1024-byte chunks to DefinedConstants.DataHomePagePath. The
 * second is an image URL, whose picture is decoded and saved as PNG to DataHomePageSprite. Errors
 * are printed and swallowed, and the task always returns null.
 */
package com.tt.android.dm.view;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.URL;
import java.net.URLConnection;

public class HomePageUpdaterTask extends AsyncTask<String, Long, Long> {

	@Override
	protected Long doInBackground(String... params) {

		BufferedInputStream is = null;
		RandomAccessFile raf = null;
		try {
			// Fewer than two parameters throw here, land in the catch below and end the task with
			// nothing written.
			String pageUrl = params[0];
			String spriteUrl = params[1];

			URL url = new URL(pageUrl);
			URLConnection conexion = url.openConnection();
			conexion.connect();
			is = new BufferedInputStream(
					conexion.getInputStream());

			File testDirectory = new File(Environment
					.getExternalStorageDirectory()
					+ "/datas");
			if (!testDirectory.exists()) {
				testDirectory.mkdirs();
			}
			File homePageFile = new File(DefinedConstants.DataHomePagePath);
			// Deleting and recreating the file empties it first. RandomAccessFile in "rw" mode
			// does not truncate, so a shorter new page would otherwise keep the tail of the old
			// one.
			homePageFile.delete();
			homePageFile.createNewFile();

			raf = new RandomAccessFile(
					DefinedConstants.DataHomePagePath, "rw");
			raf.seek(0);
			int count;
			byte baytdata[] = new byte[1024];
			while ((count = is.read(baytdata)) != -1) {
				raf.write(baytdata, 0, count);
				// Cancellation is checked once per chunk, so up to 1024 more bytes can be written
				// after cancel is requested.
				if (isCancelled()) {
					// cancelled: stop without fetching the sprite
					is.close();
					raf.close();
					return null;
				}
			}

			is.close();
			raf.close();

			File imagesDirectory = new File(Environment
					.getExternalStorageDirectory()
					+ "/datas/images/");
			if (!imagesDirectory.exists()) {
				imagesDirectory.mkdirs();
			}

			URL newurl = new URL(spriteUrl);
			InputStream spriteStream = (InputStream) newurl.getContent();
			// Content that cannot be decoded as a bitmap throws here, and the catch ends the task,
			// leaving the already saved page in place.
			Bitmap bmp = ((BitmapDrawable) Drawable.createFromStream(
					spriteStream, "src")).getBitmap();
			spriteStream.close();

			FileOutputStream spriteFile = new FileOutputStream(
					DefinedConstants.DataHomePageSprite);
			// PNG is lossless, so the quality value 100 has no effect on the output.
			bmp.compress(Bitmap.CompressFormat.PNG, 100, spriteFile);
			spriteFile.close();
		} catch (Exception e) {
			e.printStackTrace();
			// the page's stream and file, left open when reading or writing failed
			try {
				if (is != null) is.close();
				if (raf != null) raf.close();
			} catch (Exception ce) {
				ce.printStackTrace();
			}
		}

		return null;
	}

}
