/*
 * Lists file kinds; FilesLayout changes the icon only for folder.
 */
package com.tt.android.dm.view;

/**
 * Kinds of files, each shown with its own icon and kept in its own folder.
 */
public enum FileTypes {
	music, video, image, apk, zip, other, folder
}
