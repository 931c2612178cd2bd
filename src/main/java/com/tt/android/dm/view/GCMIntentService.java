/*
 * Turns Google Cloud Messaging callbacks into app actions. An incoming message's "message" extra
 * is shown as a notification that opens BrowserActivity. A new registration id is sent, together
 * with this installation's id, to the backend through an HTTP GET. The no-argument constructor
 * passes the project id from DefaultPrefs as the sender id, and the error and unregistration
 * callbacks do nothing.
 */
package com.tt.android.dm.view;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.android.gcm.GCMBaseIntentService;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class GCMIntentService extends GCMBaseIntentService {

	private static final String senderID = DefaultPrefs.gcmProjectId;

	public GCMIntentService(String senderID) {
		super(senderID);
	}

	public GCMIntentService() {
		super(senderID);
	}

	@Override
	protected void onError(Context context, String errorId) {

	}

	@Override
	@TargetApi(16)
	protected void onMessage(Context context, Intent intent) {
		String title = getResources().getString(R.string.app_name);
		String conText = intent.getStringExtra("message");

		Intent notificationIntent = new Intent(this, BrowserActivity.class);
		// NEW_TASK is required to start an activity from a service context; SINGLE_TOP reuses a
		// BrowserActivity already on top instead of stacking a second one.
		notificationIntent
				.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);

		// FLAG_CANCEL_CURRENT discards any earlier pending intent with request code 0 before this
		// one is created.
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
				notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);

		Notification.Builder notiB = new Notification.Builder(this);

		notiB.setContentTitle(title);
		notiB.setContentText(conText).setSmallIcon(R.drawable.ic_launcher);

		notiB.setContentIntent(pendingIntent);

		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		Notification noti = notiB.build();
		// Auto-cancel removes the notification once the user taps it.
		noti.flags |= Notification.FLAG_AUTO_CANCEL;
		// The fixed id 0 makes each new message replace the previous notification rather than add
		// another one.
		notificationManager.notify(0, noti);

	}

	@Override
	protected void onRegistered(Context context, String registrationId) {
		String id = Installation.id();

		String strURL = "https://app-backend.example/php/register.php?cmd=gcm" + "&id=" + id
				+ "&gcmr=" + registrationId;

		HttpClient httpclient = new DefaultHttpClient();

		HttpGet httpget = new HttpGet(strURL);

		// A failed request is only logged and is not retried; the finally block frees the client's
		// connections either way.
		try {
			httpclient.execute(httpget);
		} catch (Exception e) {
			e.printStackTrace();

			ApplicationModel.appendLog(e.getMessage());
		} finally {
			httpclient.getConnectionManager().shutdown();
		}
	}

	@Override
	protected void onUnregistered(Context context, String registrationId) {
	}

	@Override
	protected String[] getSenderIds(Context context) {
		return super.getSenderIds(context);
	}

}
