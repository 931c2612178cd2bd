/*
 * Shows the downloads known to the shared DownloadPool as a list, and lets the user pause, resume,
 * stop, restart or clear each one. onCreate registers the activity for whole-download and per-part
 * pool callbacks. A file-info callback adds one ListObject row per URL. Progress, part, MD5, error
 * and completion callbacks update that row's fields and post notifyDataSetChanged through the
 * handler, and getView reads the row plus the pool's state to build the status line. Completion,
 * error and MD5 failure also raise a system notification, and completion records the item in
 * history and plays a beep.
 */
package com.tt.android.dm.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvirix.downloadpool.DownloadCallback;
import com.cyvirix.downloadpool.DownloadPartCallback;
import com.cyvirix.downloadpool.DownloadPool;
import com.tt.android.dm.common.Util;
import com.tt.android.dm.controller.HistoryManager;
import com.tt.android.dm.model.ListObject;

import java.util.ArrayList;
import java.util.List;

public class ActiveActivity extends ListActivity implements AdapterView.OnItemClickListener, DownloadCallback, DownloadPartCallback {

	/**
	 * Rows are added only in onDownloadFileInfoConfirmed, and removed by restart, clear,
	 * clearInactive or a repeated file-info callback for the same URL.
	 */
	private ActiveListAdapter listAdapter;
	/**
	 * Opened in onCreate and read for the download folder, proxy URL, timeout and buffer size.
	 */
	private SharedPreferences prefs;
	
	/**
	 * Incremented after every notify, so each completion, error or MD5 failure gets its own
	 * notification instead of replacing the previous one.
	 */
	private int notificationId = 0;
	private NotificationManager nm = null;
	/**
	 * Created with the activity, so it posts to the thread that built it; callbacks change row
	 * fields directly but send list refreshes and row additions through it.
	 */
	private Handler handler = new Handler();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// load stored properties
		prefs = getSharedPreferences("AndroidDM", MODE_PRIVATE);
		
		// init the list adapter
		listAdapter = new ActiveListAdapter(this, new ArrayList<ListObject>());
		// With notify-on-change on, add and remove refresh the list by themselves; the explicit
		// notifyDataSetChanged calls are for fields changed in place.
		listAdapter.setNotifyOnChange(true);
        setListAdapter(listAdapter);
        
        // register click events
        ListView lv = getListView();
		setContentView(lv);
		lv.setOnItemClickListener(this);
		
		// register for download events
		DownloadPool.getPool().registerDownloadCallback(this);
		// Both interfaces are registered so the activity receives whole-download events and
		// per-part events from the same pool.
		DownloadPool.getPool().registerDownloadPartCallback(this);
		
		// Used by the completion, error and MD5-failure callbacks to post notifications.
		nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
	}
	
	@Override
	public void onBackPressed() {
		
		// are there any active/paused downloads?
		// ask user to confirm exit, if so!
		
		boolean active = false;
		
		// One active or paused row is enough to block the exit; the loop only sets a flag.
		for(int i=0; i<listAdapter.getCount(); i++) {
			ListObject lo = listAdapter.getItem(i);
			if(DownloadPool.getPool().isActive(lo.getUrl()) ||
					DownloadPool.getPool().isPaused(lo.getUrl())) {
				active = true;
			}
		}
		
		// With the flag set, the dialog is shown and super.onBackPressed is not called, so the
		// activity stays open.
		if(active) {
			String msg = "Exit requested with active/paused downloads:\n\n" +
					"- Please complete the downloads and try again, or\n" +
					"- Press the Home button for background downloading";
			AlertDialog dialog = Util.createExitDialog(this, msg);
			dialog.show();
		} else {
			super.onBackPressed();
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// in case the activity is destroyed for whatever reason
		// close the pool immediately
		
		if(!listAdapter.isEmpty()) {
			// Counts the downloads that were active or paused when the activity went away, for the
			// toast text.
			int num = 0;
			
			for(int i=0; i<listAdapter.getCount(); i++) {
				ListObject lo = listAdapter.getItem(i);
				if(DownloadPool.getPool().isActive(lo.getUrl()) ||
						DownloadPool.getPool().isPaused(lo.getUrl())) {
					// Active and paused downloads alike go through pauseDownload.
					DownloadPool.getPool().pauseDownload(lo.getUrl());
					num ++;
				}
			}
			
			if(num > 0) {
				Toast.makeText(this, "App destroyed - force stopped " + num + " active/paused downloads", Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(this, "App destroyed - download list cleared", Toast.LENGTH_SHORT).show();
			}
		} else {			
			Toast.makeText(this, "App destroyed", Toast.LENGTH_SHORT).show();
		}
		
		// Runs in every branch, including an empty list, and only after the pause loop, so the
		// pauses are requested while the pool is still open.
		DownloadPool.getPool().closePool();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.active_menu, menu);
	    return true;
	}
	
	/**
	 * Removes every row whose download is neither active nor paused; the removal itself runs as a
	 * posted runnable.
	 */
	private void clearInactive() {
		if(!listAdapter.isEmpty()) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					int i = 0;
					// The index advances only when a row is kept, because remove shifts later rows
					// down. For rows A (active), B and C (both done), A stays at 0, B is removed
					// at 1, then C moves to 1 and is removed, leaving a count of 1.
					do {
						ListObject lo = listAdapter.getItem(i);
						if(lo != null && !DownloadPool.getPool().isActive(lo.getUrl()) &&
								!DownloadPool.getPool().isPaused(lo.getUrl())) {
							listAdapter.remove(lo);
						} else {
							i ++;
						}
					} while(i < listAdapter.getCount());
					
					Toast.makeText(ActiveActivity.this, "Cleared inactive downloads", Toast.LENGTH_SHORT).show();
				}
			});
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Add and clear-inactive are handled here and return true; any other item goes to super.
		boolean result = true;
		
		switch (item.getItemId()) {
		case R.id.add:
			startActivity(new Intent().setClass(this, AddActivity.class));
			break;
			
		case R.id.clear_inactive:
			clearInactive();
			break;
			
		default:
			result = super.onOptionsItemSelected(item);
		}
		
		return result;
	}
	
	private void playSound() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				// A new MediaPlayer is created for every beep, on the handler's thread, and released
				// when it completes.
				MediaPlayer mp = MediaPlayer.create(ActiveActivity.this, R.raw.beep);
				// released once the beep has played
				mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					public void onCompletion(MediaPlayer player) {
						player.release();
					}
				});
				mp.start();
			}
		});
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// show action dialog
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Action");
		
		// The array order is what OperationHandler switches on: 0 pause, 1 resume, 2 stop, 3
		// restart, 4 clear.
		CharSequence[] items = new CharSequence[] {
				"Pause",
				"Resume",
				"Stop",
				"Restart (overwrite)",
				"Clear",
		};
		
		// Built before the dialog is shown, so it captures the row at this position right away.
		builder.setItems(items, new OperationHandler(position));
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	/**
	 * Holds the list position and its item, both captured when the dialog opened, so rows added
	 * or removed meanwhile do not change which download an action applies to.
	 */
	private class OperationHandler implements DialogInterface.OnClickListener {

		/**
		 * Only written to the log; the actions all use the captured lo.
		 */
		private int position = 0;
		private ListObject lo;
		
		private OperationHandler(int position) {
			this.position = position;
			this.lo = listAdapter.getItem(position);
		}
		
		@Override
		public void onClick(DialogInterface dialog, int which) {
			Log.d("AndroidDM", "onClick");
			Log.d("AndroidDM", "  item position = " + position);
			
    		Log.d("AndroidDM", "  url = " + lo.getUrl());
	        
	        switch(which) {
	        case 0:
	        	// pause
	        	Log.d("AndroidDM", "  pause requested");
	        	
				// Pause applies only to an active download; any other state gets the refusal
				// toast.
				if(DownloadPool.getPool().isActive(lo.getUrl())) {
					DownloadPool.getPool().pauseDownload(lo.getUrl());
					Toast.makeText(ActiveActivity.this, "Download paused.", Toast.LENGTH_SHORT).show();
					Log.d("AndroidDM", "  download paused");
					
					handler.post(new Runnable() {
						@Override
						public void run() {
							listAdapter.notifyDataSetChanged();
						}
					});
				} else {
					Toast.makeText(ActiveActivity.this, "Not active - cannot pause.", Toast.LENGTH_SHORT).show();
				}        		
	        	break;
	        	
	        case 1:
	        	// resume
	        	Log.d("AndroidDM", "  resume requested");
	        	
	        	if(DownloadPool.getPool().isPaused(lo.getUrl())) {
					// Passes the folder, filename and file size stored on the row, with null and
					// zero for the remaining arguments.
					DownloadPool.getPool().resumeDownload(lo.getUrl(), lo.getFolder(), lo.getFilename(), null, lo.getFileSize(), 0L, 0L, 0L, 0L, null, null);
					Toast.makeText(ActiveActivity.this, "Download resumed.", Toast.LENGTH_SHORT).show();
					Log.d("AndroidDM", "  download resumed");
					
					handler.post(new Runnable() {
						@Override
						public void run() {
							listAdapter.notifyDataSetChanged();
						}
					});
				} else {
					Toast.makeText(ActiveActivity.this, "Not paused - cannot resume.", Toast.LENGTH_SHORT).show();
				}		        		
	        	break;
	        	
	        case 2:
	        	// stop
	        	Log.d("AndroidDM", "  stop requested");
	        	
	        	// Stop accepts active or paused downloads and calls the same pauseDownload as
	        	// pause.
	        	if(DownloadPool.getPool().isActive(lo.getUrl()) ||
	        			DownloadPool.getPool().isPaused(lo.getUrl())) {
	        		DownloadPool.getPool().pauseDownload(lo.getUrl());
	        		Toast.makeText(ActiveActivity.this, "Download stopped.", Toast.LENGTH_SHORT).show();
					Log.d("AndroidDM", "  download stopped");
					
					handler.post(new Runnable() {
						@Override
						public void run() {
							listAdapter.notifyDataSetChanged();
						}
					});
	        	} else {
	        		Toast.makeText(ActiveActivity.this, "Not active/paused - cannot stop.", Toast.LENGTH_SHORT).show();
	        	}	        		
	        	break;
	        	
	        case 3:
	        	// restart
	        	Log.d("AndroidDM", "  restart requested");
				
	        	// Restart proceeds only for paused, failed or completed downloads, and drops the
	        	// old row before re-adding the URL.
	        	if(DownloadPool.getPool().isPaused(lo.getUrl()) ||
	        			DownloadPool.getPool().isError(lo.getUrl()) ||
	        			DownloadPool.getPool().isCompleted(lo.getUrl())) {
					
	        		// remove from the active list
		        	listAdapter.remove(lo);
	        		
					// set properties
					DownloadPool.getPool().setProperty("boolean_create_folders", true);
					// Pool properties are set again from the stored preferences before
					// addDownload. When a preference is missing, the defaults are an empty proxy,
					// a timeout of 3 and a 32768-byte buffer.
					DownloadPool.getPool().setProperty("string_proxy_url", prefs.getString("ProxyURL", ""));
					DownloadPool.getPool().setProperty("int_buffer_timeout", prefs.getInt("Timeout", 3));
					DownloadPool.getPool().setProperty("int_buffer_size", prefs.getInt("BufferSize", 32768));
				
					// overwrite
					DownloadPool.getPool().addDownload(lo.getUrl(), lo.getFolder(), null, true, null, null, null);
					Toast.makeText(ActiveActivity.this, "Download restarted.", Toast.LENGTH_SHORT).show();
					Log.d("AndroidDM", "  download restarted");
	        	} else {
	        		Toast.makeText(ActiveActivity.this, "Active - cannot restart.", Toast.LENGTH_SHORT).show();
	        	}
	        	break;
	        	
	        case 4:
	        	// remove
	        	Log.d("AndroidDM", "  clear requested");
		        	
	        	// Clear uses the same states as restart, so a download still running is
	        	// never dropped from the list.
	        	if(DownloadPool.getPool().isPaused(lo.getUrl()) || 
	        			DownloadPool.getPool().isError(lo.getUrl()) || 
	        			DownloadPool.getPool().isCompleted(lo.getUrl())) {
	        		listAdapter.remove(lo);
	        		Toast.makeText(ActiveActivity.this, "Download cleared.", Toast.LENGTH_SHORT).show();
	        		Log.d("AndroidDM", "  download cleared from list");
					
					handler.post(new Runnable() {
						@Override
						public void run() {
							listAdapter.notifyDataSetChanged();
						}
					});
	        	} else {
	        		Toast.makeText(ActiveActivity.this, "Active - cannot clear.", Toast.LENGTH_SHORT).show();
	        	}	
	        	break;
	        }
		}
	}
	
	//
	// download callback
	//
	
	@Override
	public void onDownloadCompleted(String url) {
		Log.d("AndroidDM", "onDownloadCompleted");
		Log.d("AndroidDM", "  url = " + url);
		
		// A URL with no row, such as one cleared from the list, only logs; no history entry,
		// notification or beep follows.
		ListObject lo = listAdapter.find(url);
		if(lo == null) {
			Log.d("AndroidDM", "  item not found");
		} else {
			// All bars are forced to 100, so a finished row shows as full even if the last
			// progress callbacks reported less.
			lo.setTotalProgress(100);
			lo.setPart1Progress(100);
			lo.setPart2Progress(100);
			lo.setPart3Progress(100);
			lo.setPart4Progress(100);
			
			handler.post(new Runnable() {
				@Override
				public void run() {
					listAdapter.notifyDataSetChanged();
				}
			});
			
			// add to history
			HistoryManager.INSTANCE.add(lo, this);
			
			// notification
			int icon = R.drawable.dlok;
			CharSequence tickerText = "Download Manager";
			long when = System.currentTimeMillis();
			// This Notification only carries the icon, ticker and time into the builder below, and
			// the builder produces the notification that is actually posted.
			Notification n = new Notification(icon, tickerText, when);
			
			Context context = getApplicationContext();
			CharSequence contentTitle = "Download Completed";
			CharSequence contentText = url;
			
			Intent notificationIntent = new Intent(this, AndroidDMActivity.class);
			// SINGLE_TOP makes a tap reuse an AndroidDMActivity already on top instead of stacking
			// a new one.
			notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			// Request code 0 with FLAG_UPDATE_CURRENT means all these notifications share one
			// PendingIntent; this intent carries no extras to replace.
			PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

			n = new Notification.Builder(context).setSmallIcon(n.icon).setTicker(n.tickerText).setWhen(n.when).setContentTitle(contentTitle).setContentText(contentText).setContentIntent(contentIntent).build();
			nm.notify(notificationId ++, n);
			
			// play beep
			playSound();
		}
	}

	@Override
	public void onDownloadError(String url, String message) {
		Log.d("AndroidDM", "onDownloadError");
		Log.d("AndroidDM", "  url = " + url);
		Log.d("AndroidDM", "  message = " + message);
		
		// Does not look up the row; the refresh lets getView pick up the pool's error state for
		// the status text.
		handler.post(new Runnable() {
			@Override
			public void run() {
				listAdapter.notifyDataSetChanged();
			}
		});
		
		// notification
		int icon = R.drawable.dlerror;
		CharSequence tickerText = "Download Manager";
		long when = System.currentTimeMillis();
		Notification n = new Notification(icon, tickerText, when);
		
		Context context = getApplicationContext();
		// A null message falls back to a fixed title; otherwise the message becomes the title and
		// the URL the text.
		CharSequence contentTitle = (message == null ? "Error Downloading File" : message);
		CharSequence contentText = url;
		
		Intent notificationIntent = new Intent(this, AndroidDMActivity.class);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		n = new Notification.Builder(context).setSmallIcon(n.icon).setTicker(n.tickerText).setWhen(n.when).setContentTitle(contentTitle).setContentText(contentText).setContentIntent(contentIntent).build();
		nm.notify(notificationId ++, n);
	}

	@Override
	public void onDownloadProgressChanged(String url, long bytesTransferred, long bytesTotal, long speed) {
		Log.d("AndroidDM", "onDownloadProgressChanged");
		Log.d("AndroidDM", "  url = " + url);
		Log.d("AndroidDM", "  bytes transferred = " + bytesTransferred);
		Log.d("AndroidDM", "  bytes total = " + bytesTotal);
		Log.d("AndroidDM", "  speed = " + speed);
		
		ListObject lo = listAdapter.find(url);
		
		if(lo == null) {
			Log.d("AndroidDM", "  item not found");
		} else {
			// Multiplying by 1d makes the division floating point: 250000 of 1000000 bytes gives
			// 0.25 * 100 = 25. A bytesTotal of zero yields Infinity or NaN, which the int cast
			// turns into Integer.MAX_VALUE or 0.
			int totalProgress = (int)(1d * bytesTransferred / bytesTotal * 100);
			lo.setTotalProgress(totalProgress);
			
			// speed is in bit/s, so the bytes left times 8 over it give eta in seconds. For example,
			// 750000 bytes left at 400000 bit/s gives 15 s.
			long eta = (long)((bytesTotal - bytesTransferred) * 8d / speed);
			// With bytes still left and a speed of zero, the quotient is infinite and the cast
			// stores Long.MAX_VALUE.
			lo.setEta(eta);
			
			// Speed in kB/s: 400000 bit/s / 8 / 1024 is about 48.8, truncated to 48.
			int rate = (int)(speed / 8d / 1024);
			lo.setRate(rate);
			
			handler.post(new Runnable() {
				@Override
				public void run() {
					listAdapter.notifyDataSetChanged();
				}
			});
		}
	}
	
	/**
	 * Only logs; the row keeps its last values, and getView takes the status from the pool.
	 */
	public void onDownloadStopped(String url) {
		Log.d("AndroidDM", "onDownloadStopped");
		Log.d("AndroidDM", "  url = " + url);
	}
	
	@Override
	public void onDownloadPaused(String url) {
		Log.d("AndroidDM", "onDownloadPaused");
		Log.d("AndroidDM", "  url = " + url);
		
		// The refresh lets the status line switch to "Paused".
		handler.post(new Runnable() {
			@Override
			public void run() {
				listAdapter.notifyDataSetChanged();
			}
		});
	}
	
	@Override
	public void onDownloadAuthenticationRequired(String url) {
		// Only logs; nothing in the list changes.
		Log.d("AndroidDM", "onDownloadAuthenticationRequired");
		Log.d("AndroidDM", "  url = " + url);
	}
	
	//
	// download part callback
	//
	
	@Override
	public void onDownloadPartCompleted(String url, int part) {
		Log.d("AndroidDM", "onDownloadPartCompleted");
		Log.d("AndroidDM", "  url = " + url);
		Log.d("AndroidDM", "  part = " + part);
		
		ListObject lo = listAdapter.find(url);
		
		if(lo == null) {
			Log.d("AndroidDM", "  item not found");
		} else {
			// Part numbers 1 to 4 map to the four bars; any other number leaves the row unchanged
			// but still refreshes it.
			switch(part) {
			case 1: lo.setPart1Progress(100); break;
			case 2: lo.setPart2Progress(100); break;
			case 3: lo.setPart3Progress(100); break;
			case 4: lo.setPart4Progress(100); break;
			}
			
			handler.post(new Runnable() {
				@Override
				public void run() {
					listAdapter.notifyDataSetChanged();
				}
			});
		}
	}
	
	/**
	 * Does nothing, so the failing part's bar keeps its last value.
	 */
	@Override
	public void onDownloadPartError(String url, int part, String message) {
	}
	
	@Override
	public void onDownloadPartProgressChanged(String url, int part,	long bytesTransferred, long bytesTotal, long speed) {
		Log.d("AndroidDM", "onDownloadPartProgressChanged");
		Log.d("AndroidDM", "  url = " + url);
		Log.d("AndroidDM", "  part = " + part);
		Log.d("AndroidDM", "  bytes transferred = " + bytesTransferred);
		Log.d("AndroidDM", "  bytes total = " + bytesTotal);
		Log.d("AndroidDM", "  speed = " + speed);
		
		ListObject lo = listAdapter.find(url);
		
		if(lo == null) {
			Log.d("AndroidDM", "  item not found");
		} else {
			// Uses the same formula as total progress, applied to this part's own byte counts.
			int partProgress = (int)(1d * bytesTransferred / bytesTotal * 100);
			
			switch(part) {
			case 1: lo.setPart1Progress(partProgress); break;
			case 2: lo.setPart2Progress(partProgress); break;
			case 3: lo.setPart3Progress(partProgress); break;
			case 4: lo.setPart4Progress(partProgress); break;
			}
		
			handler.post(new Runnable() {
				@Override
				public void run() {
					listAdapter.notifyDataSetChanged();
				}
			});
		}
	}
	
	//
	// callback
	//
	
	@Override
	public void onDownloadFileInfoConfirmed(String url,
			String filename, boolean renamed, long fileSize,
			boolean acceptByteRanges) {
		// Falls back to the external storage root when no download folder is stored.
		String folder = prefs.getString("DownloadFolder", Environment.getExternalStorageDirectory().getAbsolutePath());
		Log.d("AndroidDM", "onDownloadFileInfoConfirmed");
		Log.d("AndroidDM", "  url = " + url);
		Log.d("AndroidDM", "  folder = " + folder);
		Log.d("AndroidDM", "  filename = " + filename);
		Log.d("AndroidDM", "  renamed = " + renamed);
		Log.d("AndroidDM", "  file size = " + fileSize);
		Log.d("AndroidDM", "  accept byte ranges = " + acceptByteRanges);
		
		// Built outside the runnable and declared final so the posted code can add this same
		// object.
		final ListObject lo = new ListObject(url, folder, filename);
		lo.setRenamed(renamed);
		lo.setFileSize(fileSize);
		lo.setAcceptByteRanges(acceptByteRanges);
		
		handler.post(new Runnable() {
			@Override
			public void run() {
				// if it exists, remove it!
				ListObject loExisting = listAdapter.find(lo.getUrl());
				// Removing any row with the same URL keeps at most one row per URL, which matters
				// because find returns the first match.
				if(loExisting != null) listAdapter.remove(loExisting);
				
				// add the item in the ui thread
				listAdapter.add(lo);
				listAdapter.notifyDataSetChanged();
			
				// Only a renamed file gets a toast, showing the name the pool chose.
				if(lo.isRenamed()) {
					Toast.makeText(ActiveActivity.this, "File exists, renamed to '" + lo.getFilename() + "'.", Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	@Override
	public void onDownloadMD5Failed(String url, String expectedMd5, String calculatedMd5) {
		Log.d("AndroidDM", "onDownloadMD5Failed");
		Log.d("AndroidDM", "  url = " + url);
		Log.d("AndroidDM", "  expected MD5 = " + expectedMd5);
		Log.d("AndroidDM", "  calculated MD5 = " + calculatedMd5);
		
		ListObject lo = listAdapter.find(url);
		
		if(lo == null) {
			Log.d("AndroidDM", "  item not found");
		} else {
			// getView then shows "MD5 Failed" once the pool reports the download as completed.
			lo.setMd5(ListObject.MD5_CHECKED_FAILED);
			
			handler.post(new Runnable() {
				@Override
				public void run() {
					listAdapter.notifyDataSetChanged();
				}
			});
			
			// notification
			int icon = R.drawable.dlwarning;
			CharSequence tickerText = "Download Manager";
			long when = System.currentTimeMillis();
			Notification n = new Notification(icon, tickerText, when);
			
			Context context = getApplicationContext();
			CharSequence contentTitle = "MD5 Checksum Failed";
			CharSequence contentText = url;
			
			Intent notificationIntent = new Intent(this, AndroidDMActivity.class);
			notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

			n = new Notification.Builder(context).setSmallIcon(n.icon).setTicker(n.tickerText).setWhen(n.when).setContentTitle(contentTitle).setContentText(contentText).setContentIntent(contentIntent).build();
			nm.notify(notificationId ++, n);
		}
	}
	
	@Override
	public void onDownloadMD5Passed(String url, String expectedMd5, String calculatedMd5) {
		Log.d("AndroidDM", "onDownloadMD5Passed");
		Log.d("AndroidDM", "  url = " + url);
		Log.d("AndroidDM", "  expected MD5 = " + expectedMd5);
		Log.d("AndroidDM", "  calculated MD5 = " + calculatedMd5);
		
		ListObject lo = listAdapter.find(url);
		
		if(lo == null) {
			Log.d("AndroidDM", "  item not found");
		} else {
			// getView then shows "MD5 Passed" once the pool reports the download as completed.
			lo.setMd5(ListObject.MD5_CHECKED_PASSED);
			
			handler.post(new Runnable() {
				@Override
				public void run() {
					listAdapter.notifyDataSetChanged();
				}
			});
		}
	}
	
	private class ActiveListAdapter extends ArrayAdapter<ListObject> {
		
		public ActiveListAdapter(Activity activity, List<ListObject> items) {
			// Passes 0 as the resource id because getView inflates R.layout.active itself.
			super(activity, 0, items);
		}

		/**
		 * Linear search by URL that returns the first match or null; url must be non-null because
		 * equals is called on it.
		 */
		public ListObject find(String url) {
			for(int i=0; i<getCount(); i++) {
				ListObject lo = getItem(i);
				if(url.equals(lo.getUrl())) {
					return lo;
				}
			}
			
			return null;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// get activity
			Activity activity = (Activity)getContext();
			
			// get view
			View v = activity.getLayoutInflater().inflate(R.layout.active, null);
			
			// get item
			ListObject lo = getItem(position);
			
			// filename
			TextView filename = (TextView)v.findViewById(R.id.active_filename);
			filename.setText(lo.getFilename());
			
			// total progress
			ProgressBar totalProgress = (ProgressBar)v.findViewById(R.id.active_total_progress);
			totalProgress.setProgress(lo.getTotalProgress());
			
			// file parts
			ProgressBar part1Progress = (ProgressBar)v.findViewById(R.id.active_progress_part1);
			ProgressBar part2Progress = (ProgressBar)v.findViewById(R.id.active_progress_part2);
			ProgressBar part3Progress = (ProgressBar)v.findViewById(R.id.active_progress_part3);
			ProgressBar part4Progress = (ProgressBar)v.findViewById(R.id.active_progress_part4);
			
			// do not show file parts
			// if no byte ranges
			if(lo.isAcceptByteRanges()) {
				part1Progress.setProgress(lo.getPart1Progress());
				part2Progress.setProgress(lo.getPart2Progress());
				part3Progress.setProgress(lo.getPart3Progress());
				part4Progress.setProgress(lo.getPart4Progress());
			} else {
				((TextView)v.findViewById(R.id.active_filepart)).setVisibility(View.GONE);
				part1Progress.setVisibility(View.GONE);
				part2Progress.setVisibility(View.GONE);
				part3Progress.setVisibility(View.GONE);
				part4Progress.setVisibility(View.GONE);
			}
			
			// status
			TextView status = (TextView)v.findViewById(R.id.active_status);
			
			// Each of the four state checks overwrites the text, so if the pool reports several
			// states the last one wins. With none true, the layout's own text stays.
			if(DownloadPool.getPool().isActive(lo.getUrl())) {
				status.setText(lo.getTotalProgress() + " % of " + Util.formatSize(lo.getFileSize()) + " | "
						+ "ETA " + Util.formatETA(lo.getEta()) + " | Avg Speed " + lo.getRate() + " kB/s");
			}
			
			if(DownloadPool.getPool().isPaused(lo.getUrl())) {
				status.setText("Paused");
			}
			
			if(DownloadPool.getPool().isError(lo.getUrl())) {
				status.setText("Error");
			}
			
			if(DownloadPool.getPool().isCompleted(lo.getUrl())) {
				// An MD5 value other than the three constants leaves the text set by the earlier
				// checks.
				switch(lo.getMd5()) {
				case ListObject.MD5_NOT_CHECKED: status.setText("Completed " + Util.formatSize(lo.getFileSize()) + " | Avg Speed " + lo.getRate() + " kB/s"); break;
				case ListObject.MD5_CHECKED_PASSED: status.setText("Completed " + Util.formatSize(lo.getFileSize()) + " | MD5 Passed | Avg Speed " + lo.getRate() + " kB/s"); break;
				case ListObject.MD5_CHECKED_FAILED: status.setText("Completed " + Util.formatSize(lo.getFileSize()) + " | MD5 Failed | Avg Speed " + lo.getRate() + " kB/s"); break;
				}
			}
			
			return v;
		}
	}
}
