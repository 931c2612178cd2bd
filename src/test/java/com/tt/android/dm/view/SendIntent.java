/*
 * Resolution decides the path. A service named in the manifest is built, started and awaited until
 * it stops itself, once per repetition. With no service, the intent is broadcast, the main looper
 * is run so receivers get it, and the test waits until the AsyncTask pool has no running or queued
 * task. Nothing is asserted; the outcome is only printed.
 */
package com.tt.android.dm.view;

import static com.tt.android.dm.view.AndroidDMActivityTest.await;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Hands an intent to the app under Robolectric as the system would (to the service or receivers
 * the manifest names for it): -Daction=ACTION -Dextras=key=value,key=value [-Dtimes=N]. Waits
 * until it is handled (each time), then prints the notifications posted and the app's log (datas/logs.txt).
 */
@RunWith(RobolectricTestRunner.class)
public class SendIntent {
	@Test
	@SuppressWarnings("unchecked")
	public void send() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = new Intent(System.getProperty("action")).setPackage(app.getPackageName());
		// Each comma-separated pair is split at its first '=', so "a=b=c" gives key a and value
		// "b=c"; values cannot hold commas, and items without '=' are skipped, which also covers
		// the empty default.
		for (String extra : System.getProperty("extras", "").split(","))
			if (extra.contains("="))
				intent.putExtra(extra.substring(0, extra.indexOf('=')), extra.substring(extra.indexOf('=') + 1));
		ResolveInfo service = app.getPackageManager().resolveService(intent, 0);
		for (int i = 0; i < Integer.getInteger("times", 1); i++) {
			if (service != null) {
				// The class comes from the resolved service name, so any service the manifest
				// names can be driven this way.
				Class<? extends Service> c = (Class<? extends Service>) Class.forName(service.serviceInfo.name);
				Service s = Robolectric.buildService(c, intent).create().startCommand(0, 1).get();
				await(() -> shadowOf(s).isStoppedBySelf());
			} else {
				app.sendBroadcast(intent);
				shadowOf(Looper.getMainLooper()).idle();
				ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
				await(() -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty());
			}
		}
		System.out.println("Sent " + intent + (service != null ? " to " + service.serviceInfo.name : ""));
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Each notification's content intent is shown by the class of the component it would
		// start.
		for (Notification n : shadowOf(nm).getAllNotifications())
			System.out.println("Notification: " + shadowOf(n).getContentTitle() + " / " + shadowOf(n).getContentText()
					+ " -> " + shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
		File log = new File(Environment.getExternalStorageDirectory() + DefinedConstants.DataFilesFolder, DefinedConstants.DataLogsFile);
		if (log.exists())
			System.out.print("Log: " + new String(Files.readAllBytes(log.toPath())));
	}
}
