/*
 * Checks the app's GCM service and install-referrer handling as the system would reach them. A GCM
 * intent is resolved through the manifest and run in the service until it stops itself, and the
 * referrer intent is broadcast to the app's receivers. A local HTTPS server on port 443 records
 * the query of each request to /php/register.php, so the tests can compare what the app sent,
 * including the installation id kept in a data file. With no server started, the failed
 * registration must show up in the app's log file.
 */
package com.tt.android.dm.view;

import static com.tt.android.dm.view.AndroidDMActivityTest.await;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ThreadPoolExecutor;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/** GCMIntentService and MyAdBroadcastReciever, against a backend on app-backend.example:443. */
@RunWith(RobolectricTestRunner.class)
public class HandlersTest {
	Application app = RuntimeEnvironment.getApplication();
	/**
	 * Written by the server's handler thread and read by the test thread, hence a copy-on-write
	 * list.
	 */
	List<String> received = new CopyOnWriteArrayList<>();
	HttpsServer backend;

	/** Serves https://app-backend.example/php/register.php with the stand-in's key, keeping each query. */
	void startBackend() throws Exception {
		KeyStore keys = KeyStore.getInstance("PKCS12");
		keys.load(new FileInputStream("stubs/app-backend/backend.p12"), "changeit".toCharArray());
		KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
		kmf.init(keys, "changeit".toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		// Only key managers are given, so the server presents the key from the PKCS12 store; trust
		// managers and the random source fall back to the defaults.
		ssl.init(kmf.getKeyManagers(), null, null);
		backend = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		backend.setHttpsConfigurator(new HttpsConfigurator(ssl));
		backend.createContext("/php/register.php", ex -> {
			received.add(ex.getRequestURI().getRawQuery());
			// Status 200 with length -1 sends no body.
			ex.sendResponseHeaders(200, -1);
			ex.close();
		});
		backend.start();
	}

	@After
	public void tearDown() {
		// Stops at once so that the next test can bind port 443 again.
		if (backend != null)
			backend.stop(0);
	}

	/** Delivers a GCM intent to the service the manifest names for it, and waits until it is handled. */
	void gcm(Intent intent) throws Exception {
		intent.setPackage(app.getPackageName());
		// Fails unless the manifest routes this action to GCMIntentService.
		assertEquals(GCMIntentService.class.getName(), app.getPackageManager().resolveService(intent, 0).serviceInfo.name);
		GCMIntentService service = Robolectric.buildService(GCMIntentService.class, intent).create().startCommand(0, 1).get();
		// The IntentService stops itself once its intent is handled, which marks the work as done.
		await(() -> shadowOf(service).isStoppedBySelf());
	}

	File dataFile(String name) {
		return new File(Environment.getExternalStorageDirectory() + DefinedConstants.DataFilesFolder, name);
	}

	@Test
	public void messageGivesNotificationOpeningBrowser() throws Exception {
		gcm(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", "New version"));
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification n = shadowOf(nm).getNotification(0);
		assertEquals("Android DM", shadowOf(n).getContentTitle());
		assertEquals("New version", shadowOf(n).getContentText());
		n.contentIntent.send();
		assertEquals(BrowserActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void registrationReachesBackendWithTheSameInstallationId() throws Exception {
		startBackend();
		gcm(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "reg-1"));
		gcm(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "reg-2"));
		// Both requests must carry the id the app stored in its data folder, so the id is made
		// once and reused rather than created per registration; 36 is its expected length.
		String id = new String(Files.readAllBytes(dataFile(DefinedConstants.DataUuidFile).toPath()));
		assertEquals(36, id.length());
		assertEquals(Arrays.asList("cmd=gcm&id=" + id + "&gcmr=reg-1", "cmd=gcm&id=" + id + "&gcmr=reg-2"), received);
	}

	@Test
	public void failedRegistrationIsLogged() throws Exception {
		// No server is started, so the connection fails and the app writes one line to its log
		// file.
		gcm(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "reg-1"));
		assertEquals("Connection to https://app-backend.example refused\n",
				new String(Files.readAllBytes(dataFile(DefinedConstants.DataLogsFile).toPath())));
	}

	@Test
	public void referrerReachesBackendAndNoReferrerSendsNothing() throws Exception {
		startBackend();
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		// Counts the tasks the AsyncTask pool has taken so far, so that the tasks started by the
		// broadcasts can be told apart.
		long tasks = pool.getTaskCount();
		Intent intent = new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.getPackageName());
		app.sendBroadcast(intent);
		app.sendBroadcast(new Intent(intent).putExtra("referrer", "utm_source=test&utm_medium=banner"));
		await(() -> received.size() > 0 && pool.getActiveCount() == 0 && pool.getQueue().isEmpty());
		// Two broadcasts but one new task: the broadcast without a referrer extra starts no
		// request.
		assertEquals(tasks + 1, pool.getTaskCount());
		// The referrer is URL-encoded into the query, so '=' becomes %3D and '&' becomes %26.
		assertEquals(Arrays.asList("cmd=referrer&id=" + Installation.id() + "&referrer=utm_source%3Dtest%26utm_medium%3Dbanner"), received);
	}
}
