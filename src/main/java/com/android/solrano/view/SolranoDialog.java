/*
 * Thin subclass of the platform AlertDialog whose constructors only pass the context, and
 * optionally a theme, to it.
 */
package com.android.solrano.view;

import android.app.AlertDialog;
import android.content.Context;

public class SolranoDialog extends AlertDialog {

	public SolranoDialog(Context context) {
		super(context);
	}

	protected SolranoDialog(Context context, int theme) {
		super(context, theme);
	}

}
