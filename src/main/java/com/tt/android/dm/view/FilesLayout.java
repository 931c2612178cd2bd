/*
 * Inflates one file-list row into itself, and SetParameters fills in its labels and icon. The
 * check box and root view are kept as public fields for callers.
 */
package com.tt.android.dm.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * One row of a file list: check box, type icon, name and size (the item count for a folder).
 */
public class FilesLayout extends LinearLayout {
	public CheckBox checkBox;
	public View rootView;
	public boolean isDirectory;

	public FilesLayout(Context context) {
		super(context);
		// Passing this with true attaches the inflated layout inside this LinearLayout, which is
		// why the findViewById calls search it.
		LayoutInflater.from(context).inflate(R.layout.file_item_layout, this, true);
		rootView = findViewById(R.id.fileItemRoot);
		checkBox = (CheckBox) findViewById(R.id.fileItemCheckBox);
	}

	public void SetParameters(String name, float size, FileTypes type, boolean isDirectory, String path,
			Context context, int childCount) {
		// A directory's size label shows childCount through the string resource. A file's float
		// size is cast to long, so 1536.7 shows as 1536 B.
		this.isDirectory = isDirectory;
		((TextView) findViewById(R.id.fileNameLabel)).setText(name);
		((TextView) findViewById(R.id.fileSizeLabel)).setText(isDirectory
				? context.getString(R.string.files_item_count, childCount) : (long) size + " B");
		// Only folder sets an icon here; other types keep whatever the layout defines.
		if (type == FileTypes.folder) {
			((ImageView) findViewById(R.id.fileTypeImage)).setImageResource(R.drawable.folder_second);
		}
	}
}
