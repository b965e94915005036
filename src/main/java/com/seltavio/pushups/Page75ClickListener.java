/*
 * Passes a tap on the 75 button to SelectActivity's controller as choice 1; the 50 and 100 buttons
 * pass 0 and 2.
 */
package com.seltavio.pushups;

import android.view.View;

/**
 * The 75 button on SelectActivity: the normal difficulty.
 */
public class Page75ClickListener implements View.OnClickListener {

	private final SelectActivity activity;

	public Page75ClickListener(SelectActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.controller.select(1);
	}
}
