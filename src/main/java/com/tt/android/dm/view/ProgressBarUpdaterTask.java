/*
 * Calls appModel.progressBarUpdate on the UI thread once a second for as long as
 * appModel.launcherContext is non-null.
 */
package com.tt.android.dm.view;

import android.os.AsyncTask;

public class ProgressBarUpdaterTask extends AsyncTask<String, Integer, Long> {
	private ApplicationModel appModel;

	public ProgressBarUpdaterTask(ApplicationModel sender) {
		appModel = sender;
	}

	@Override
	protected Long doInBackground(String... params) {
		// The context is tested before each sleep, so one more update may follow after it is
		// cleared.
		while (appModel.launcherContext != null) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			this.publishProgress(0);
		}
		return null;
	}

	@Override
	protected void onProgressUpdate(Integer... progress) {
		appModel.progressBarUpdate();
		super.onProgressUpdate(progress);
	}

	@Override
	protected void onPostExecute(Long result) {
		super.onPostExecute(result);
	}
}
