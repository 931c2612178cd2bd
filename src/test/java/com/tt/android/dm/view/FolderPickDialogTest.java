/*
 * Drives FolderPickDialog over a temporary folder tree: listing subfolders, opening one, returning
 * home or to the parent through options menu items, and picking a folder by its checkbox. rows
 * collects the names shown in the list and row finds the FilesLayout with a given name. The start
 * folder comes from downloadMainFolder in the default preferences, so it is written before the
 * activity is built.
 */
package com.tt.android.dm.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Set;
import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
public class FolderPickDialogTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * A TreeSet makes the comparison with Set.of ignore row order.
	 */
	static Set<String> rows(FolderPickDialog a) {
		LinearLayout list = (LinearLayout) a.findViewById(R.id.filesItemListLayout);
		Set<String> names = new TreeSet<String>();
		for (int i = 0; i < list.getChildCount(); i++)
			names.add(((TextView) list.getChildAt(i).findViewById(R.id.fileNameLabel)).getText().toString());
		return names;
	}

	static FilesLayout row(FolderPickDialog a, String name) {
		LinearLayout list = (LinearLayout) a.findViewById(R.id.filesItemListLayout);
		// The loop stops only on a match, so callers pass a name that is listed.
		for (int i = 0;; i++)
			if (((TextView) list.getChildAt(i).findViewById(R.id.fileNameLabel)).getText().toString().equals(name))
				return (FilesLayout) list.getChildAt(i);
	}

	@Test
	public void listsOpensGoesHomeAndUpAndPicks() throws Exception {
		File root = tmp.newFolder("root");
		new File(root, "a/a1").mkdirs();
		new File(root, "b").mkdirs();
		// f.txt is a plain file, so only the folders a and b are expected as rows.
		new File(root, "f.txt").createNewFile();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		prefs.edit().putString("downloadMainFolder", root.getPath()).commit();
		FolderPickDialog a = Robolectric.buildActivity(FolderPickDialog.class).setup().visible().get();
		TextView path = (TextView) a.findViewById(R.id.folderPathText);

		assertEquals(root.getPath(), path.getText().toString());
		assertEquals(Set.of("a", "b"), rows(a));
		// A folder's size label counts its entries: a holds only a1, giving "1 items".
		assertEquals("1 items", ((TextView) row(a, "a").findViewById(R.id.fileSizeLabel)).getText().toString());

		row(a, "a").rootView.performClick();
		assertEquals(new File(root, "a").getPath(), path.getText().toString());
		assertEquals(Set.of("a1"), rows(a));
		// Menu actions go through the window's options panel with ids from MenuItemTypes, as a tap
		// on the menu item would.
		a.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, MenuItemTypes.fileHomeFolder, 0);
		assertEquals(root.getPath(), path.getText().toString());
		row(a, "a").rootView.performClick();
		row(a, "a1").rootView.performClick();
		// From root/a/a1, the parent action goes back to root/a.
		a.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, MenuItemTypes.fileParentFolder, 0);
		assertEquals(new File(root, "a").getPath(), path.getText().toString());

		// Checking a row's box saves that row's folder (root/a/a1), not the one shown (root/a), as
		// downloadMainFolder, then sets RESULT_OK and finishes.
		row(a, "a1").checkBox.performClick();
		assertEquals(new File(root, "a/a1").getPath(), prefs.getString("downloadMainFolder", null));
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		assertTrue(a.isFinishing());
	}
}
