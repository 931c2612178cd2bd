/*
 * Drives GeneralPrefs by tapping its preference rows and answering the dialogs they open. Row 0
 * starts FolderPickDialog for a result, and the folder summary is read again when that result
 * returns. Rows 1 to 3 ask for confirmation. Each confirmed clear is collected into a commands
 * array, which the activity returns with RESULT_OK when it finishes.
 */
package com.tt.android.dm.view;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class GeneralPrefsTest {
	/** Clicks the preference row at position, as the user taps it in the list. */
	static void tap(GeneralPrefs a, int position) {
		a.getListView().performItemClick(null, position, position);
	}

	/**
	 * Presses a button of the latest alert dialog, then runs the main looper so any work the click
	 * posts is done before the next step.
	 */
	static void answer(int button) {
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void folderSummaryFollowsThePickAndConfirmedClearsAreReturnedOnce() {
		GeneralPrefs a = Robolectric.buildActivity(GeneralPrefs.class).setup().visible().get();
		assertEquals(DefaultPrefs.downloadMainFolder, a.findPreference("downloadMainFolder").getSummary());

		tap(a, 0);
		ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(FolderPickDialog.class.getName(), pick.intent.getComponent().getClassName());
		// Writes the pref as the picker would, since FolderPickDialog itself is not run here; the
		// summary must show the new value once the result arrives.
		PreferenceManager.getDefaultSharedPreferences(a).edit().putString("downloadMainFolder", "/picked").commit();
		shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, null);
		assertEquals("/picked", a.findPreference("downloadMainFolder").getSummary());

		tap(a, 3);
		assertEquals(a.getString(R.string.settings_clearplaylist_alerttitle),
				shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getTitle());
		answer(DialogInterface.BUTTON_POSITIVE);
		tap(a, 2);
		answer(DialogInterface.BUTTON_NEGATIVE);
		tap(a, 1);
		answer(DialogInterface.BUTTON_POSITIVE);
		// Row 3 is confirmed a second time and row 2 was declined, yet the result holds the
		// playlist command only once and nothing from row 2, in the order first confirmed.
		tap(a, 3);
		answer(DialogInterface.BUTTON_POSITIVE);
		a.finish();
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		assertArrayEquals(new String[] { OptionsCommander.deletePlayListCommand, OptionsCommander.deleteBrowserHistoryCommand },
				shadowOf(a).getResultIntent().getStringArrayExtra("commands"));
	}
}
