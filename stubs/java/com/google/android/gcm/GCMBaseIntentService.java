/*
 * Stand-in for the base class of Google's GCM client library (com.google.android.gcm), which
 * cannot be had here, nor can Google's push service. Only what GCMIntentService uses: an
 * IntentService that hands a received message to onMessage and a registration result to
 * onRegistered / onUnregistered / onError, and returns its sender ids from getSenderIds.
 */
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService {

	public static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
	public static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";

	private final String[] senderIds;

	protected GCMBaseIntentService(String... senderIds) {
		super("GCMIntentService");
		this.senderIds = senderIds;
	}

	protected String[] getSenderIds(Context context) {
		return senderIds;
	}

	protected abstract void onMessage(Context context, Intent intent);

	protected abstract void onRegistered(Context context, String registrationId);

	protected abstract void onUnregistered(Context context, String registrationId);

	protected abstract void onError(Context context, String errorId);

	/**
	 * Dispatches only these two actions and never retries after an error, unlike the library's
	 * class, which retries a recoverable registration error with backoff.
	 */
	@Override
	protected final void onHandleIntent(Intent intent) {
		Context context = getApplicationContext();
		if (ACTION_RECEIVE.equals(intent.getAction())) {
			onMessage(context, intent);
		} else if (ACTION_REGISTRATION.equals(intent.getAction())) {
			String id = intent.getStringExtra("registration_id");
			String unregistered = intent.getStringExtra("unregistered");
			if (id != null)
				onRegistered(context, id);
			else if (unregistered != null)
				onUnregistered(context, unregistered);
			else
				onError(context, intent.getStringExtra("error"));
		}
	}
}
