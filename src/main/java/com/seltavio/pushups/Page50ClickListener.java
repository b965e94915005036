/*
 * Passes a tap on the 50 button to SelectActivity's controller as choice 0; the 75 and 100 buttons
 * pass 1 and 2.
 */
package com.seltavio.pushups;

import android.view.View;

/**
 * The 50 button on SelectActivity: the easy difficulty.
 */
public class Page50ClickListener implements View.OnClickListener {

	private final SelectActivity activity;

	public Page50ClickListener(SelectActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.controller.select(0);
	}
}
