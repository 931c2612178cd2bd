/*
 * Holds one permission name: the package name joined with the ".permission.C2D_MESSAGE" suffix.
 */
package com.tt.android.dm.view;

public final class Manifest {
	
	/** New permission type. */
	public static final class permission {
		public final static String C2D_MESSAGE = "com.tt.android.dm.view"
				+ ".permission.C2D_MESSAGE";

	}
}
