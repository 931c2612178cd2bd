/*
 * Runs one background GET that reports the installation id and the first argument as the referrer.
 * Any exception, including one from Installation.id, goes to the stack trace and to the app log,
 * and the task always returns null.
 */
package com.tt.android.dm.view;

import android.os.AsyncTask;

import java.net.URLEncoder;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Sends the installation id and the install referrer (the first parameter) to the app backend,
 * the way GCMIntentService.onRegistered sends its registration. A failed request is only logged.
 */
public class MyAdTracker extends AsyncTask<String, Void, Void> {

	@Override
	protected Void doInBackground(String... params) {
		HttpClient httpclient = new DefaultHttpClient();
		try {
			// URL-encoding stops a referrer containing & or = from splitting into extra query
			// parameters.
			String strURL = "https://app-backend.example/php/register.php?cmd=referrer" + "&id=" + Installation.id()
					+ "&referrer=" + URLEncoder.encode(params[0], "UTF-8");
			httpclient.execute(new HttpGet(strURL));
		} catch (Exception e) {
			e.printStackTrace();

			ApplicationModel.appendLog(e.getMessage());
		}
		return null;
	}
}
