/*
 * Shows the general settings screen and turns its clear actions into queued commands instead of
 * performing them. The download-folder preference shows the stored path as its summary and opens
 * FolderPickDialog when clicked, and onActivityResult refreshes that summary when the picker
 * returns. Each of the three clear preferences asks for confirmation in a dialog, and Yes adds one
 * command to the shared OptionsCommander. finish hands the collected commands back to the starting
 * activity as the "commands" extra with RESULT_OK.
 */
package com.tt.android.dm.view;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

public class GeneralPrefs extends PreferenceActivity{
	/**
	 * Created in onCreate and read in finish. It ignores a command that is already queued, so
	 * confirming the same clear action twice stores it only once.
	 */
	private OptionsCommander commands;
	
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.general_prefs);
		
		commands = new OptionsCommander(); 
		
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(getBaseContext());
		// The stored folder, or the DefaultPrefs default when none has been saved yet, becomes the
		// summary, so the current choice shows without opening the picker.
		String mainFolderPath = prefs.getString("downloadMainFolder",
				DefaultPrefs.downloadMainFolder);

		Preference setDownloadFolder =
				findPreference("downloadMainFolder");
		setDownloadFolder.setSummary(mainFolderPath);
		if (setDownloadFolder != null) {
			setDownloadFolder
					.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

						@Override
						public boolean onPreferenceClick(Preference preference) {
							startFolderPickIntent();
							// Returning true marks the click as handled.
							return true;
						}
					});
		}

		Preference clearBrwsr = findPreference("clearBrowserHistory");
		clearBrwsr
				.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

					@Override
					public boolean onPreferenceClick(Preference preference) {
						// The dialog has only a Yes and a No button. Nothing is deleted here; Yes
						// just queues the command for the activity that receives this screen's
						// result.
						AlertDialog deleteAlert = new AlertDialog.Builder(
								GeneralPrefs.this).create();
						deleteAlert
								.setTitle(GeneralPrefs.this
										.getResources()
										.getString(
												R.string.settings_clearbrowserhistory_alerttitle));
						deleteAlert
								.setMessage(GeneralPrefs.this
										.getResources()
										.getString(
												R.string.settings_clearbrowserhistory_alerttext));

						// BUTTON1 is the positive button slot and BUTTON2 the negative one;
						// setting a button again for the same slot replaces it.
						deleteAlert
								.setButton(
										DialogInterface.BUTTON1,
										GeneralPrefs.this.getResources()
												.getString(R.string.yes_text),
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int which) {
												// Queues DeleteBrowserHistory; if it is already
												// queued, the list is left unchanged.
												commands.addDeleteBrowserHistoryCommand();
											}
										});

						deleteAlert
								.setButton(
										DialogInterface.BUTTON2,
										GeneralPrefs.this.getResources()
												.getString(R.string.no_text),
										new DialogInterface.OnClickListener() {
											// An empty listener, so the dialog simply closes and
											// no command is added.
											public void onClick(
													DialogInterface dialog,
													int which) {
											}
										});

						deleteAlert.show();

						return true;
					}
				});
		
		Preference clearDwnlds = findPreference("clearDownloadList");
		clearDwnlds.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

					@Override
					public boolean onPreferenceClick(Preference preference) {
						AlertDialog deleteAlert = new AlertDialog.Builder(
								GeneralPrefs.this).create();
						deleteAlert
								.setTitle(GeneralPrefs.this
										.getResources()
										.getString(
												R.string.settings_cleardownloadhistory_alerttitle));
						deleteAlert
								.setMessage(GeneralPrefs.this
										.getResources()
										.getString(
												R.string.settings_cleardownloadhistory_alerttext));

						deleteAlert
								.setButton(
										DialogInterface.BUTTON1,
										GeneralPrefs.this.getResources()
												.getString(R.string.yes_text),
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int which) {
												// Queues DeleteDownloadList in the same way as the
												// browser-history dialog above.
												commands.addDeleteDownloadListCommand();
											}
										});

						deleteAlert
								.setButton(
										DialogInterface.BUTTON2,
										GeneralPrefs.this.getResources()
												.getString(R.string.no_text),
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int which) {
											}
										});

						deleteAlert.show();
						return true;
					}
				});

		Preference clearPlaylist = findPreference("clearPlayList");
		clearPlaylist.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

					@Override
					public boolean onPreferenceClick(Preference preference) {
						AlertDialog deleteAlert = new AlertDialog.Builder(
								GeneralPrefs.this).create();
						deleteAlert
								.setTitle(GeneralPrefs.this.getResources()
										.getString(
												R.string.settings_clearplaylist_alerttitle));
						deleteAlert
								.setMessage(GeneralPrefs.this.getResources()
										.getString(
												R.string.settings_clearplaylist_alerttext));

						deleteAlert
								.setButton(
										DialogInterface.BUTTON1,
										GeneralPrefs.this.getResources()
												.getString(R.string.yes_text),
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int which) {
												// Queues DeletePlayList, again without duplicates.
												commands.addDeletePlayListCommand();
											}
										});

						deleteAlert
								.setButton(
										DialogInterface.BUTTON2,
										GeneralPrefs.this.getResources()
												.getString(R.string.no_text),
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int which) {
											}
										});

						deleteAlert.show();
						return true;
					}
				});

	}

	@Override
	public void finish() {
		Intent returnIntent = new Intent();
		// getFullList is null when no clear action was confirmed, so the caller then gets a null
		// "commands" extra. The result is still RESULT_OK whether or not anything was queued.
		returnIntent.putExtra("commands", commands.getFullList());
		setResult(RESULT_OK, returnIntent);

		super.finish();
	}

	private void startFolderPickIntent() {
		Intent folderPickDialogIntent = new Intent(this, FolderPickDialog.class);
		// Request code 123 is not checked when the result arrives; onActivityResult refreshes the
		// summary for any returning activity.
		startActivityForResult(folderPickDialogIntent, 123);
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Re-reads the preference on every result, whatever the request and result codes. The
		// summary then shows the folder now stored under downloadMainFolder, or the default if
		// none is stored.
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(getBaseContext());
		String mainFolderPath = prefs.getString("downloadMainFolder",
				DefaultPrefs.downloadMainFolder);

		Preference setDownloadFolder =
				findPreference("downloadMainFolder");
		setDownloadFolder.setSummary(mainFolderPath);

		super.onActivityResult(requestCode, resultCode, data);
	}

}
