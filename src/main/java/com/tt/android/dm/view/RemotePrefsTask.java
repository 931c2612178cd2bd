/*
 * Fetches remote settings once in the background and copies them into appModel.uPrefs, the search
 * engine icons and a pending update notice. doInBackground builds a query from the install id,
 * version, type and five caller strings, reads the JSON reply and assigns fields in a fixed order.
 * Any missing key or bad number stops parsing at that point, so earlier fields stay set and later
 * ones keep their old values. Icons come from a per-domain PNG cache on external storage, or are
 * downloaded and then cached. onPostExecute offers an update only if the reply set updateType to
 * something other than 0.
 */
package com.tt.android.dm.view;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class RemotePrefsTask extends AsyncTask<String, Long, Long> {
	private ApplicationModel appModel;

	/**
	 * An updateType of 0 means no update notice; these defaults stay when the request or parse
	 * fails before they are read.
	 */
	private String httpText = "", updateType = "0",
			updateUrl = "https://play.google.com/store/apps/details?id=com.tt.android.dm.view",
			updateText = "v4.00 Update contains amazing interface with bunch of new features!";

	public RemotePrefsTask(ApplicationModel aModel) {
		appModel = aModel;
	}

	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	@Override
	protected Long doInBackground(String... params) {
		String id = Installation.id();
		// params must hold at least five strings; indexes 0 to 4 are read here, outside the try,
		// so fewer throws before any request is made.
		String url = "https://prefs.example/php/remote.php?cmd=remote&vers="
				+ DefaultPrefs.vers + "&type=" + DefaultPrefs.type + "&id="
				+ id + "&dc=" + params[0] + "&bc=" + params[1] + "&pc="
				+ params[2] + "&gcmr=" + params[4] + "&ph=" + params[3];
		HttpClient httpclient = new DefaultHttpClient();

		try {
			HttpGet httpget = new HttpGet(url);
			HttpResponse response = httpclient.execute(httpget);
			HttpEntity entity = response.getEntity();
			if (entity != null) {

				InputStream instream = entity.getContent();
				httpText = convertStreamToString(instream);
				// Closing the input stream will trigger connection release

				httpText = httpText.trim();

				instream.close();
				
				this.publishProgress(0L);
				
				try {
					// A JSONException from any getString ends this block; a NumberFormatException
					// from the parses below reaches the outer handler instead, with the same
					// effect.
					JSONObject jsonObj = new JSONObject(httpText);

					updateType = jsonObj.getString("updateType");
					updateUrl = jsonObj.getString("updateUrl");
					updateText = jsonObj.getString("updateText");
					
					appModel.uPrefs.topAppsUrl = jsonObj.getString("topAppsUrl");

					appModel.uPrefs.homePageUrl = jsonObj
							.getString("homepageUrl");
					if (appModel.uPrefs.homePageUrl
							.equals(DefaultPrefs.defaultUrl)) {
						appModel.uPrefs.homePageUrl = DefinedConstants.DataHomePage;
					}

					int searchEngineCount = Integer.parseInt(jsonObj
							.getString("searchSiteCount"));

					// Three slots per engine hold name, url and icon; for a count of 2 the array
					// has 6 entries, and engine 1 uses indexes 3, 4 and 5.
					appModel.uPrefs.searchSites = new String[searchEngineCount * 3];

					for (int i = 0; i < searchEngineCount; i++) {
						appModel.uPrefs.searchSites[i * 3] = jsonObj
								.getString("searchSiteName" + i);
						appModel.uPrefs.searchSites[i * 3 + 1] = jsonObj
								.getString("searchSiteUrl" + i);
						appModel.uPrefs.searchSites[i * 3 + 2] = jsonObj
								.getString("searchSiteIcon" + i);

						try {
							// The cache file is named by the domain hash of the engine URL.
							// searchEngineDrawables must already have an entry at index i, because
							// set throws otherwise and the outer catch ends parsing.
							File datasFile = new File(
									Environment.getExternalStorageDirectory()
											+ "/datas",
									appModel.getDomainHash(appModel.uPrefs.searchSites[i * 3 + 1])
											+ ".png");
							if (datasFile.exists()) {
								Bitmap bmp = BitmapFactory
										.decodeFile(datasFile
												.getAbsolutePath());
								appModel.searchEngineDrawables.set(
										i,
										new BitmapDrawable(
												appModel.launcherContext
														.getResources(), bmp));
							} else {
								appModel.searchEngineDrawables
										.set(i,
												ImageLoader(appModel.uPrefs.searchSites[i * 3 + 2]));
								// A failed icon download leaves null, which is not cached.
								if (appModel.searchEngineDrawables.get(i) != null) {
									Bitmap bmp = ((BitmapDrawable) appModel.searchEngineDrawables
											.get(i)).getBitmap();
									// Writes the downloaded bitmap so later runs load it from
									// disk; if the datas folder is missing this throws an
									// IOException, which is logged before the next engine is
									// tried.
									FileOutputStream out = new FileOutputStream(
											Environment
													.getExternalStorageDirectory()
													+ "/datas/"
													+appModel.getDomainHash(appModel.uPrefs.searchSites[i * 3 + 1])
													+ ".png");
									try {
										bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
									} finally {
										out.close();
									}
								}
							}
						} catch (IOException e) {
							e.printStackTrace();
							ApplicationModel.appendLog(e.getMessage());
						}
					}
					
					appModel.uPrefs.appShortUrl = jsonObj.getString("fddmShortUrl");

					appModel.uPrefs.admobAccIdBanner = jsonObj.getString("admobAccIdBanner");
					appModel.uPrefs.admobAccIdMRect = jsonObj.getString("admobAccIdMRect");
					appModel.uPrefs.isAlternativeBannerAdsEnabled = Boolean
							.parseBoolean(jsonObj
									.getString("isAlternativeBannerAdsEnabled"));
					appModel.uPrefs.alternateBannerAdUrl = jsonObj.getString("alternateBannerAdUrl");

					appModel.uPrefs.isAlternativeFullscreenAdsEnabled = Boolean
							.parseBoolean(jsonObj
									.getString("isAlternativeFullscreenAdsEnabled"));
					appModel.uPrefs.alternateFullscreenAdUrl = jsonObj
							.getString("alternateFullscreenAdUrl");
					appModel.uPrefs.fullScreenAdRefreshRate = Long.parseLong(jsonObj
							.getString("fullScreenAdRefreshRate"));
					appModel.uPrefs.feedbackUrl = jsonObj.getString("feedbackUrl");
					appModel.uPrefs.rateAppUrl = jsonObj.getString("rateAppUrl");
					appModel.uPrefs.gcmProjectId = jsonObj.getString("gcmProjectId");
					
					// The updater starts only when the version changed; the new version is stored
					// just after, so the next run compares against it.
					if (!appModel.uPrefs.homePageVersion.equals(jsonObj.getString("homePageVersion"))){
						HomePageUpdaterTask bgTask = new HomePageUpdaterTask();
						String[] strList = new String[]{jsonObj.getString("homePageLocationUrl"),jsonObj.getString("homePageSpriteUrl")};
						// From API 11 plain execute runs tasks one at a time, so the pool executor
						// lets the updater run alongside other tasks.
						if (Build.VERSION.SDK_INT >= 11) {
							bgTask.executeOnExecutor(
									AsyncTask.THREAD_POOL_EXECUTOR,
									strList);
						} else {
							bgTask.execute(strList);
						}
					}
					
					appModel.uPrefs.homePageVersion = jsonObj.getString("homePageVersion");
					appModel.uPrefs.homePageLocationUrl = jsonObj.getString("homePageLocationUrl");
					appModel.uPrefs.homePageSpriteUrl = jsonObj.getString("homePageSpriteUrl");
					appModel.uPrefs.userAgentAddition = jsonObj.getString("userAgentAddition");

					appModel.uPrefs.admobAccountIdInterstatial = jsonObj.getString("admobAccountIdInterstatial");
					appModel.uPrefs.isInterstatialAdsEnabled = Boolean.parseBoolean(jsonObj.getString("isInterstatialAdsEnabled"));
					appModel.uPrefs.videoSearchSiteUrl1 = jsonObj.getString("videoSearchSiteUrl1");
					appModel.uPrefs.isPinSightAdsEnabled = Boolean.parseBoolean(jsonObj.getString("isPinSightAdsEnabled"));

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Runs on every path, including a null entity or a parse failure.
			httpclient.getConnectionManager().shutdown();
		}
		return null;
	}
	
	@Override
	protected void onPostExecute(Long result) {
		// Runs on the UI thread after doInBackground; the comparison with 0 ignores case.
		if (!updateType.equalsIgnoreCase("0")){
			appModel.newVersionAvailable(updateType, updateUrl,updateText);
		}
		super.onPostExecute(result);
	}

	/**
	 * Returns null on any failure, including a malformed URL or content that is not an
	 * InputStream.
	 */
	public static Drawable ImageLoader(String url) {
		Drawable d;
		try {
			URL oUrl = new URL(url);

			InputStream is = (InputStream) oUrl.getContent();
			try {
				d = Drawable.createFromStream(is, "src");
			} finally {
				is.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			ApplicationModel.appendLog(e.getMessage());
			d = null;
		}
		return d;
	}

	/**
	 * Each line gets a trailing newline, which the caller's trim removes. A read error is logged
	 * and the text read so far is returned, and a null stream gives an empty string.
	 */
	public String convertStreamToString(InputStream is) throws IOException {
		if (is != null) {
			StringBuilder sb = new StringBuilder();
			String line;

			try {
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(is, "UTF-8"), 8192);
				while ((line = reader.readLine()) != null) {
					sb.append(line).append("\n");
				}
			} catch (Exception e) {
				e.printStackTrace();
				ApplicationModel.appendLog(e.getMessage());
			} finally {
				is.close();
			}
			return sb.toString();
		} else {
			return "";
		}
	}
}
