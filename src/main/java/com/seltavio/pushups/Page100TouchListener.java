package com.seltavio.pushups;

import android.view.MotionEvent;
import android.view.View;

/**
 * Shows the 100 button on SelectActivity pressed while it is held.
 */
public class Page100TouchListener implements View.OnTouchListener {

	private final SelectActivity activity;

	public Page100TouchListener(SelectActivity activity) {
		this.activity = activity;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return activity.controller.showPressed(v, event);
	}
}
