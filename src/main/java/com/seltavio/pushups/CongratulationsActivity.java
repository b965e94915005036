/*
 * End-of-level screen that shows one of two messages based on the stored level and closes on its
 * exit button. After setContentView it stops if the base class flagged a failed layout. Otherwise
 * it moves the tip layout below the status bar, binds the views and listeners, and fills in the
 * message. onDestroy refreshes the home-screen widget, and the Back key finishes the activity and
 * ends the whole app process.
 */
package com.seltavio.pushups;

import android.appwidget.AppWidgetManager;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.seltavio.common.Analytics;
import com.seltavio.pushups.util.LayoutUtils;
import com.seltavio.pushups.util.PreferenceStore;

public class CongratulationsActivity extends AppCompatLanguageActivity {

	private Button exitButton;
	private TextView messageText;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFormat(PixelFormat.RGBA_8888);

		setContentView(R.layout.congratulations);

		if (fallbackMode)
			return;

		RelativeLayout tipLayout = (RelativeLayout) findViewById(R.id.tip);
		int statusBarHeight = LayoutUtils.getStatusBarHeight(this);
		tipLayout.post(() -> LayoutUtils.setTopMargin(tipLayout, statusBarHeight));

		findViews();
		setListeners();
		showMessage();
	}

	protected void findViews() {
		exitButton = (Button) findViewById(R.id.congratulations_btn_exit);
		messageText = (TextView) findViewById(R.id.text01);

	}

	protected void setListeners() {
		exitButton.setOnClickListener(exitListener);
	}

	/**
	 * Finishes only this activity, unlike Back, which also ends the process.
	 */
	View.OnClickListener exitListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			CongratulationsActivity.this.finish();

		}
	};

	protected void showMessage() {
		// Level 8 selects the congratulations text, and any other level selects the keep text.
		int level = PreferenceStore.getLevel(this, 1);
		if(level == 8){
			messageText.setText(getString(R.string.congratulations));
		}else{
			messageText.setText(getString(R.string.keep));
		}
		// The level read again here is written back unchanged, since nothing between the two reads
		// changes it.
		int oldLevel = PreferenceStore.getLevel(this,1);
		PreferenceStore.setLevel(this, oldLevel);
	}

	@Override
	protected void onDestroy() {
        // The widget refresh runs before super.onDestroy.
        AppWidgetManager manager = AppWidgetManager.getInstance(this);
        WidgetProvider.updateWidget(this,manager);
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			// killProcess ends every component in this app's process, not just this screen. It
			// runs right after finish, so onDestroy and its widget refresh may not run before the
			// process ends.
			android.os.Process.killProcess(android.os.Process.myPid());
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onStart() {
		super.onStart();
		Analytics.sendScreen(this, "CongratulationsActivity");
	}
}
