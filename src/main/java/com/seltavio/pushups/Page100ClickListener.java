/*
 * Passes a tap on the 100 button to SelectActivity's controller as choice 2; the 50 and 75 buttons
 * pass 0 and 1.
 */
package com.seltavio.pushups;

import android.view.View;

/**
 * The 100 button on SelectActivity: the hard difficulty.
 */
public class Page100ClickListener implements View.OnClickListener {

	private final SelectActivity activity;

	public Page100ClickListener(SelectActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.controller.select(2);
	}
}
