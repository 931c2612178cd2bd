/*
 * Polls a push-message server in an endless background loop and turns its replies into local
 * notifications. Each pass waits out the refresh interval, builds a payload of app and device
 * fields joined by "#pdvs#", encrypts and URL-encodes it into the request, then decrypts the reply
 * as JSON. A new message ID is checked against installed apps and the user's notification setting.
 * The result goes back to the server through SendPushMessageInfoTask, and the message fields are
 * saved to preferences. The interval comes from preferences, which each reply overwrites, so the
 * server sets the polling rate. A one-shot broadcast receiver reports when the user dismisses the
 * notification.
 */
package com.lanvilia.dmfa.service.tasks;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.lanvilia.dmfa.main.ApplicationModel;
import com.lanvilia.dmfa.main.MainActivity;
import com.lanvilia.dmfa.main.ads.GooglePlayServicesChecker;
import com.lanvilia.dmfa.main.common.Crypt;
import com.lanvilia.dmfa.main.common.Installation;
import com.lanvilia.dmfa.main.structs.AD;
import com.lanvilia.dmfa.main.structs.ADDef;
import com.lanvilia.dmfa.service.PushService;
import com.lanvilia.dmfa.service.structs.PushMessageInfoTypes;
import com.lanvilia.dmfa.service.structs.PushMessageTypes;
import com.tt.android.dm.view.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public class MessageControllerTask extends AsyncTask <String, Long, Long>{

	/**
	 * Assigned both by the background loop and by the delete receiver on the main thread; both
	 * take the same default preferences of the service.
	 */
	SharedPreferences prefs;
	private PushService sender;
	/**
	 * Last reply body: decrypted, unless it is the exact text the loop checks before parsing.
	 */
	private String httpText = "";
	/**
	 * Start time in milliseconds of the previous request; zero makes the first pass skip the wait.
	 */
	private long lastTime = 0;
	/**
	 * Counts passes since this task was built and is sent with every request, so it grows even
	 * when requests fail or are skipped.
	 */
	private long requestCounter = 0;

	/**
	 * The delete intent and the receiver's filter must use the same action, or dismissals are
	 * never reported.
	 */
	private final static String NOTIFICATION_DELETED_ACTION = "NOTIFICATION_DELETED";

	public MessageControllerTask(PushService serviceContext) {

		sender = serviceContext;

	}

	@Override
	protected Long doInBackground(String... arg0) {

		ApplicationModel appData = ApplicationModel.getInstance(sender);
		prefs = PreferenceManager.getDefaultSharedPreferences(sender);
		String userID = Installation.id(prefs);

		lastTime = 0;

		do {

			requestCounter++;

			long refreshRate = prefs.getLong("pref_push_message_refresh_rate", ADDef.DEFLT_PUSH_MESSAGE_REFRESH_RATE);
			// Intervals below 10 seconds, zero included, are reset to the default and written
			// back, so the loop cannot spin.
			if(refreshRate < 10) {
				refreshRate = ADDef.DEFLT_PUSH_MESSAGE_REFRESH_RATE;
				AD.applyPrefs(prefs.edit().putLong("pref_push_message_refresh_rate", ADDef.DEFLT_PUSH_MESSAGE_REFRESH_RATE));
			}

			if(Calendar.getInstance().getTimeInMillis() < lastTime + (refreshRate * 1000)) {

				// Remaining part of the interval: with a 60-second rate and a request 5 seconds
				// ago, this sleeps 55000 ms.
				long waitTime = (refreshRate * 1000) - (Calendar.getInstance().getTimeInMillis() - lastTime);

				// The upper bound rereads the stored rate, so a negative or oversized result from
				// clock changes is never slept on.
				if(waitTime > 0 && waitTime < (prefs.getLong("pref_push_message_refresh_rate", ADDef.DEFLT_PUSH_MESSAGE_REFRESH_RATE) * 1000)) {

					try { Thread.sleep(waitTime); } catch (Exception e1) { e1.printStackTrace(); }

				}

			}

			lastTime = Calendar.getInstance().getTimeInMillis();

			String payload = "";

			// The server URL can be replaced through preferences; the payload is appended as the
			// data_v3 parameter.
			String pushServicePage_ = prefs.getString("pref_app_push_service_page", "http://push.example/php/service.php?cmd=ps");

			payload += getVersion();
			payload += ("#pdvs#" + prefs.getString("pref_app_publishing_name", ADDef.DEFLT_APP_PUBLISHING_NAME));
			payload += ("#pdvs#" + prefs.getString("pref_app_publishing_type", ADDef.DEFLT_APP_PUBLISHING_TYPE));

			payload += ("#pdvs#" + prefs.getInt("pref_push_message_id",  ADDef.DEFLT_PUSH_MESSAGE_ID));
			payload += ("#pdvs#" + userID);
			payload += ("#pdvs#" + getMyDeviceName());
			payload += ("#pdvs#" + getDeviceSerial());

			// Reports the rate now in force, which the previous reply may have set.
			payload += ("#pdvs#" + prefs.getLong("pref_push_message_refresh_rate",  ADDef.DEFLT_PUSH_MESSAGE_REFRESH_RATE));
			payload += ("#pdvs#" + prefs.getInt("pref_download_downloaded_item_count", ADDef.DEFLT_DOWNLOAD_DOWNLOADED_ITEM_COUNT));
			payload += ("#pdvs#" + prefs.getInt("pref_browser_browsed_page_count", ADDef.DEFLT_BROWSER_BROWSED_PAGE_COUNT));
			payload += ("#pdvs#" + prefs.getInt("pref_music_played_music_count", ADDef.DEFLT_MUSIC_PLAYED_MUSIC_COUNT));
			payload += ("#pdvs#" + prefs.getInt("pref_app_open_count", ADDef.DEFLT_APP_OPEN_COUNT));
			payload += ("#pdvs#" + prefs.getLong("pref_app_last_open_time", ADDef.DEFLT_APP_LAST_OPEN_TIME));

			payload += ("#pdvs#" + GooglePlayServicesChecker.getGooglePlayServicesStatus(sender));

			payload += ("#pdvs#" + requestCounter);

			String encryptedPayload = Crypt.encrypt(payload);

			// The ciphertext is URL-encoded only after encryption; if encoding fails, the raw
			// ciphertext is sent.
			try { encryptedPayload = URLEncoder.encode(encryptedPayload, "UTF-8"); } catch (UnsupportedEncodingException e) { e.printStackTrace(); }

			String url = pushServicePage_ + "&data_v3=" + encryptedPayload;

			try {

				NetworkInfo.State wifi = null, mobile = null;

				final ConnectivityManager connectivity = (ConnectivityManager)sender.getSystemService(MainActivity.CONNECTIVITY_SERVICE);
				if (connectivity.getNetworkInfo(ConnectivityManager.TYPE_WIFI) != null) {
					wifi = connectivity.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();
				}
				if (connectivity.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) != null) {
					mobile = connectivity.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState();
				}

				// Request only over wifi, or over mobile data when the user allows it
				if(wifi == NetworkInfo.State.CONNECTED || wifi == NetworkInfo.State.CONNECTING || appData.appData.appPrefs.getBoolean("pref_download_is_mobile_network_enabled", ADDef.DEFLT_DOWNLOAD_IS_MOBILE_NETWORK_ENABLED) 
						&& (wifi == NetworkInfo.State.CONNECTED || wifi == NetworkInfo.State.CONNECTING || mobile == NetworkInfo.State.CONNECTED || mobile == NetworkInfo.State.CONNECTING)) 
				{

					// The `&&` binds tighter than `||`, so wifi alone is enough, and mobile data
					// counts only when the mobile-network preference is on.
					DefaultHttpClient httpclient = new DefaultHttpClient(); 
					HttpGet httpGet = new HttpGet(url); 
					HttpResponse response = httpclient.execute(httpGet); 
					HttpEntity resEntity = response.getEntity();  

					if (resEntity != null) {   

						InputStream inputStream = resEntity.getContent(); 

						httpText = convertStreamToString(inputStream);
						// A reply equal to this exact text is neither decrypted nor parsed as
						// JSON.
						if (!httpText.equals("No input file specified.")) {
							httpText = Crypt.decrypt(httpText);
						}
						inputStream.close();

						publishProgress(new Long[] { (long)0 });

						if (!httpText.equals("No input file specified.")) {

							JSONObject j = new JSONObject(httpText);

							// A reply without a message ID changes nothing; the type, text and URL
							// must also be present before anything is reported or stored.
							if (!j.optString("pref_push_message_id", "NULL").equals("NULL"))
							{

								boolean isOpenMessageAlert = false;

								if (!j.optString("pref_push_message_type", "NULL").equals("NULL") 
										&& !j.optString("pref_push_message_text", "NULL").equals("NULL") 
										&& !j.optString("pref_push_message_url", "NULL").equals("NULL") ) 
								{

									SharedPreferences.Editor edt = prefs.edit();

									// The stored ID is read before the edits below are applied, so
									// only an ID that differs from the last saved one can raise a
									// notification.
									if (prefs.getInt("pref_push_message_id", ADDef.DEFLT_PUSH_MESSAGE_ID) != Integer.parseInt(j.getString("pref_push_message_id"))) {

										if (!j.optString("pref_push_message_type", "NULL").equals(PushMessageTypes.none)) {

											if (controlInstallNewApp(j.optString("pref_push_message_type", "NULL"), j.optString("pref_push_message_url", "NULL"))) {

												if(prefs.getBoolean("pref_push_message_id_enabled", ADDef.DEFLT_PUSH_MESSAGE_IS_ENABLED)) {

													isOpenMessageAlert = true;

												} else {

													sendPushMessageInfo(Integer.parseInt(j.getString("pref_push_message_database_id")), PushMessageInfoTypes.clientDisabledNotifications);

												}

											} else {

												sendPushMessageInfo(Integer.parseInt(j.getString("pref_push_message_database_id")), PushMessageInfoTypes.applicationAlreadyInstalled);

											}

										} else {

											sendPushMessageInfo(Integer.parseInt(j.getString("pref_push_message_database_id")), PushMessageInfoTypes.noActionRequired);

										}

									} else {

										sendPushMessageInfo(Integer.parseInt(j.getString("pref_push_message_database_id")), PushMessageInfoTypes.dublicatedMessageID);

									}

									// These values are stored whether the message was new or not.
									// If a key is missing or not a number, an exception skips the
									// store and the alert, but reports already sent stay sent.
									edt.putInt("pref_push_message_database_id", Integer.parseInt(j.getString("pref_push_message_database_id")));
									edt.putInt("pref_push_message_id", Integer.parseInt(j.getString("pref_push_message_id")));
									edt.putString("pref_push_message_type", j.getString("pref_push_message_type"));
									edt.putString("pref_push_message_text", j.getString("pref_push_message_text"));
									edt.putString("pref_push_message_url", j.getString("pref_push_message_url"));
									// The server's rate becomes the next interval, after the
									// under-10 check.
									edt.putLong("pref_push_message_refresh_rate", Long.parseLong(j.getString("pref_push_message_refresh_rate")));

									AD.applyPrefs(edt);  

								}  

								// The notification text is read back from preferences, which is
								// why the store above must run first.
								if(isOpenMessageAlert) {

									//Define Activity for Notification
									Intent notificationIntent = new Intent(sender, MainActivity.class);      
									PendingIntent resultPendingIntent = PendingIntent.getActivity(sender, 0, notificationIntent, 0);

									//Define Broadcast Receiver to track when notification is deleted.
									Intent deleteIntent = new Intent(NOTIFICATION_DELETED_ACTION);
									// Request code 0 and no flags mean every alert reuses the same
									// delete PendingIntent.
									PendingIntent deletePendingIntent = PendingIntent.getBroadcast(sender, 0, deleteIntent, 0);

									//Register the broadcast receiver to receive the action
									sender.registerReceiver(receiver, new IntentFilter(NOTIFICATION_DELETED_ACTION));

									Notification noti = new NotificationCompat.Builder(sender)
									.setContentTitle(sender.getResources().getString(R.string.app_name))
									.setContentText(prefs.getString("pref_push_message_text", "pref_push_message_text"))                                       
									.setContentIntent(resultPendingIntent)
									.setDeleteIntent(deletePendingIntent)
									.setSmallIcon(R.drawable.ic_launcher)
									.extend(new NotificationCompat.WearableExtender()
									.setContentIcon(R.drawable.ic_launcher))
									.build();

									noti.flags = Notification.FLAG_AUTO_CANCEL;
									// Notification ID 0 means a newer message replaces the one
									// already shown.
									NotificationManagerCompat.from(sender).notify(0, noti);

									sendPushMessageInfo(Integer.parseInt(j.getString("pref_push_message_database_id")), PushMessageInfoTypes.notificationCreated);

									// Saves which message is on screen, so the delete receiver can
									// report that ID later.
									AD.applyPrefs(prefs.edit().putInt("pref_push_message_natoficated_database_id", Integer.parseInt(j.getString("pref_push_message_database_id"))));

								}

							}

						}

					}

				}

			} catch (Exception e) {

				e.printStackTrace();

			} 

			// Reread after the reply, so a new server rate takes effect on this sleep.
			long refreshRate_ = prefs.getLong("pref_push_message_refresh_rate", ADDef.DEFLT_PUSH_MESSAGE_REFRESH_RATE);
			if(refreshRate_ < 10) {
				refreshRate_ = ADDef.DEFLT_PUSH_MESSAGE_REFRESH_RATE;
				AD.applyPrefs(prefs.edit().putLong("pref_push_message_refresh_rate", ADDef.DEFLT_PUSH_MESSAGE_REFRESH_RATE));
			}

			try { Thread.sleep(refreshRate_ * 1000); } catch (Exception e) { e.printStackTrace(); } 

		} while (!isCancelled());

		return null;

	}  

	@Override
	protected void onPostExecute(Long result) {

		super.onPostExecute(result); 

	}    

	/**
	 * Returns false only for an install-type message whose target package is already installed;
	 * every other case returns true.
	 */
	private boolean controlInstallNewApp(String messageType, String messageUrl) {

		boolean returnVal = true;

		// The URL field holds "package#pdvs#extra", for example "a.b#pdvs#x" gives the package
		// "a.b". split drops trailing empty parts, so "a.b#pdvs#" yields one part and the check is
		// skipped.
		if(messageUrl.contains("#pdvs#")) {
			String[] MessageArr = messageUrl.split("#pdvs#");	
			if(MessageArr.length >= 2) {
				String messagePackage = MessageArr[0];
				String messageExtraData = MessageArr[1];

				if(messageType.equals(PushMessageTypes.installNewApp)) {

					List<ApplicationInfo> packages;
					PackageManager pm = sender.getPackageManager();

					packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);

					for (int i = 0; i < packages.size(); i++) {

						// The loop does not stop at the first match; one match is enough to return
						// false.
						if(packages.get(i).packageName.equals(messagePackage)) {

							returnVal = false;

						}
					}
				}
			}
		}

		return returnVal;

	}

	/**
	 * Each report is its own task, and any failure to start it is only printed, so polling goes
	 * on.
	 */
	private void sendPushMessageInfo(int databaseID, String infoType) {

		try {

			// The thread pool executor lets the report run in parallel instead of queueing on the
			// serial executor.
			new SendPushMessageInfoTask(sender, databaseID, infoType).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[])null);

		} catch (Exception e) {

			e.printStackTrace();

		}

	}

	/**
	 * Every line, the last one included, is returned with a trailing newline. The stream is closed
	 * even when reading fails, and a null stream gives an empty string.
	 */
	public String convertStreamToString(InputStream is) throws IOException {

		if (is != null) {

			StringBuilder sb = new StringBuilder();
			String line;

			try {

				BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"), 8192);

				while ((line = reader.readLine()) != null) {

					sb.append(line).append("\n");

				}

			} catch (Exception e) {

				e.printStackTrace();
				// A read that fails midway must not hand back the partial text as a full reply.
				throw new IOException(e);

			} finally {

				is.close();

			}

			return sb.toString();

		} else {

			return "";

		}

	}

	/**
	 * Falls back to the built-in number only when the package lookup throws.
	 */
	public int getVersion() {

		int version = 431;

		try {  

			version = sender.getPackageManager().getPackageInfo(sender.getPackageName(), 0).versionCode;  

		} catch (PackageManager.NameNotFoundException e) {}

		return version;

	}

	public String getMyDeviceName() {  

		String manufacturer = Build.MANUFACTURER;  
		String brand = Build.BRAND;  
		String model = Build.MODEL;  
		String product = Build.PRODUCT;  

		// Joins the four Build fields with underscores, lowercased, then URL-encodes the result
		// before it goes into the encrypted payload.
		String myDeviceName = manufacturer.toLowerCase() + "_" + 
				brand.toLowerCase() + "_" +
				model.toLowerCase() + "_" +
				product.toLowerCase();

		try {

			myDeviceName = URLEncoder.encode(myDeviceName, "UTF-8");

		} catch (Exception e) {
			// If encoding fails, only spaces are replaced, so the name stays free of spaces, which
			// the payload format does not otherwise guarantee.
			myDeviceName = myDeviceName.replace(" ", "_");
			e.printStackTrace();
		}

		return myDeviceName;  

	}   

	public String getDeviceSerial() {

		String deviceSerial = android.os.Build.SERIAL;

		deviceSerial = deviceSerial.toLowerCase();

		return deviceSerial;	

	}

	/**
	 * Registered anew each time an alert is shown and removed on its first broadcast. It reports
	 * the ID saved at alert time, which is the latest alert's ID, not the one of the intent that
	 * fired.
	 */
	private final BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			ApplicationModel.getInstance(sender);
			// Reassigns the shared field the background loop also uses.
			prefs = PreferenceManager.getDefaultSharedPreferences(sender);

			int notificationBradcastedID = prefs.getInt("pref_push_message_natoficated_database_id", ADDef.DEFLT_PUSH_MESSAGE_NOTIFICATED_DATABASE_ID);

			sendPushMessageInfo(notificationBradcastedID, PushMessageInfoTypes.notificationDeleted);

			//Unregister the receiver after first hit.
			context.unregisterReceiver(this);

		}

	};

}
