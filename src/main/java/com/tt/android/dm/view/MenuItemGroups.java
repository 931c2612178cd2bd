package com.tt.android.dm.view;

/**
 * The class to handle the specific item groups in the option menu.
 */
public final class MenuItemGroups {
	/**
	 * Group ids must stay distinct. Each matches the root id of its section in MenuItemTypes.
	 */
	public static final int mainMenuGroup = 100;
	public static final int browMenuGroup = 200;
	public static final int downMenuGroup = 300;
	public static final int mediaMenuGroup = 500;
	public static final int fileMenuGroup = 400;
}
