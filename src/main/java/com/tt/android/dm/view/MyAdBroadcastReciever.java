/*
 * Handles a broadcast carrying a "referrer" string extra by logging the value and passing it to a
 * MyAdTracker task; broadcasts without that extra are ignored.
 */
package com.tt.android.dm.view;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

public class MyAdBroadcastReciever extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getStringExtra("referrer") != null) {
			Log.v("ReferralReceiver",
					"" + intent.getStringExtra("referrer"));
			if (intent != null)
				startAdTracking(intent.getStringExtra("referrer")); // Start
																	// background
																	// ad
																	// tracking
		}

	}

	@SuppressLint("NewApi")
	private void startAdTracking(String referrer) {
		MyAdTracker myAdTracker = new MyAdTracker();
		String[] myList = { referrer };
		// From API 11, plain execute runs AsyncTasks one at a time on a shared thread, so the
		// thread pool is used here to let tracking run alongside other tasks. Older versions
		// already run tasks in parallel with execute.
		if (Build.VERSION.SDK_INT >= 11) {
			myAdTracker.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
					myList);
		} else {
			myAdTracker.execute(myList);
		}
	}

}
