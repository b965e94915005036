/*
 * Shows a full-screen, title-less selection screen that keeps the display awake and offers three
 * buttons, each wired to its own click and touch listener. Setup then passes to a
 * SelectController. The Back key returns to MainActivity.
 */
package com.seltavio.pushups;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

public class SelectActivity extends Activity {
	SelectController controller;
	SharedPreferences prefs;
	/**
	 * Assigned in onCreate to the newly created activity.
	 */
	public static SelectActivity instance;
	public long lastTime;
	Button button50;
	Button button75;
	Button button100;
	/**
	 * Listeners are built during field initialisation, before onCreate runs, and each receives
	 * this activity.
	 */
	private View.OnClickListener click50Listener = new Page50ClickListener(this);
	private View.OnTouchListener touch50Listener = new Page50TouchListener(this);
	private View.OnClickListener click75Listener = new Page75ClickListener(this);
	private View.OnTouchListener touch75Listener = new Page75TouchListener(this);
	private View.OnClickListener click100Listener = new Page100ClickListener(this);
	private View.OnTouchListener touch100Listener = new Page100TouchListener(this);

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature must come before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFormat(PixelFormat.RGBA_8888);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.select);
		instance = this;
		button50 = (Button) this.findViewById(R.id.button50);
		button75 = (Button) this.findViewById(R.id.button75);
		button100 = (Button) this.findViewById(R.id.button100);
		// bind listeners
		button50.setOnClickListener(click50Listener);
		button50.setOnTouchListener(touch50Listener);
		button75.setOnClickListener(click75Listener);
		button75.setOnTouchListener(touch75Listener);
		button100.setOnClickListener(click100Listener);
		button100.setOnTouchListener(touch100Listener);

		// Only the 50 and 100 buttons get arrow prefixes; button75 keeps its layout text.
		button50.setText("< " + this.getString(R.string.page0750));
		button100.setText("> " + this.getString(R.string.page07100));

		controller = new SelectController(this);
		controller.init();
		// prefs is assigned after controller.init(), so this field is still null while init runs.
		prefs = getSharedPreferences("age", MODE_PRIVATE);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent intent = new Intent(this, MainActivity.class);
		// Back finishes this screen and opens MainActivity, returning true so the default back
		// handling is skipped.
		finish();
		startActivity(intent);
		return true;
	} else
		return super.onKeyDown(keyCode, event);
	}
}
