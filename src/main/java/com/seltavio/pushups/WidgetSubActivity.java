/*
 * Shows a fixed screen with its title bar moved down by the status bar's height and keeps the
 * display on. It logs a screen view on each start, and the back key opens OptionsActivity after
 * finishing this screen.
 */
package com.seltavio.pushups;

import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.seltavio.common.Analytics;
import com.seltavio.pushups.util.LayoutUtils;

public class WidgetSubActivity extends AppCompatLanguageActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFormat(PixelFormat.RGBA_8888);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.widgetsub);

		TextView textView = (TextView) findViewById(R.id.title_bar);
		// The cast needs title_bar to sit directly in a LinearLayout; the margin is set at once
		// here, not posted as on the other screens.
		LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)textView.getLayoutParams();

		layoutParams.topMargin = LayoutUtils.getStatusBarHeight(this);
		textView.setLayoutParams(layoutParams);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			Intent intent = new Intent(this, OptionsActivity.class);
			finish();
			startActivity(intent);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	public void onStart() {
		super.onStart();
		Analytics.sendScreen(this, "WidgetSubActivity"); 
	}
}
