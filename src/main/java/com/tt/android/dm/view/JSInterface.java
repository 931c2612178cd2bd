package com.tt.android.dm.view;

import android.content.Context;

/**
 * Holds the Context given at construction for use by its methods.
 */
public class JSInterface {
	Context mContext;

	/** Instantiate the interface and set the context */
	JSInterface(Context c) {
		mContext = c;
	}

	public void interceptPlay(String url) {
	}
}
