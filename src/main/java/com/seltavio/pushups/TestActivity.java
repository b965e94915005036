/*
 * Shows where the user stands in the plan before a test. onCreate binds the views, then
 * refreshProgress reads the latest training record's target to highlight one of eight step markers
 * and fills a message with the stored level. The start button opens Now2Activity and closes this
 * screen, and the back key goes to MainActivity rather than to the previous screen.
 */
package com.seltavio.pushups;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.seltavio.common.Analytics;
import com.seltavio.pushups.util.LayoutUtils;
import com.seltavio.pushups.util.PreferenceStore;

import java.util.Locale;

/**
 * 测试界面
 */
public class TestActivity extends AppCompatLanguageActivity  {
	
	private Button startButton;
	private ImageView[] signImages=new ImageView[8];
	/**
	 * Stays 0 when no training record exists, which highlights the first marker.
	 */
	private int currentTarget;
	private TextView infoText;

	View.OnClickListener startClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			Intent intent = new Intent(TestActivity.this, Now2Activity.class); 
			finish();
			startActivity(intent);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFormat(PixelFormat.RGBA_8888);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.test);

		// With fallbackMode set nothing is bound, so no marker is highlighted and the start button
		// does nothing.
		if (fallbackMode) {
			return;
		}

		final RelativeLayout relativeLayout = (RelativeLayout) findViewById(R.id.tip);

		final int statusBarHeight = LayoutUtils.getStatusBarHeight(this);
		relativeLayout.post(() -> LayoutUtils.setTopMargin(relativeLayout, statusBarHeight));

		bindViews();
		bindListeners();

		refreshProgress();
	}

	/**
	 *  绑定UI
	 */
	protected void bindViews() {
		startButton = (Button) findViewById(R.id.test_btn_start);
		infoText = (TextView) findViewById(R.id.text01);
		signImages[0] = (ImageView) findViewById(R.id.sign);
		signImages[1] = (ImageView) findViewById(R.id.sign2);
		signImages[2] = (ImageView) findViewById(R.id.sign3);
		signImages[3] = (ImageView) findViewById(R.id.sign4);
		signImages[4] = (ImageView) findViewById(R.id.sign5);
		signImages[5] = (ImageView) findViewById(R.id.sign6);
		signImages[6] = (ImageView) findViewById(R.id.sign7);
		signImages[7] = (ImageView) findViewById(R.id.sign8);
	}

	/**
	 *  添加响应事件
	 */
	protected void bindListeners() {
		startButton.setOnClickListener(startClickListener);
	}

	/**
	 * 刷新界面
	 */
	protected void refreshProgress() {
		WorkoutRecord record = RecordDatabase.getInstance().getLatestRecord(this, WorkoutType.TRAINING);
		if (record != null) {
			currentTarget = record.getTarget();
		}

		// Every three targets share a marker: targets 0 to 3 map to marker 0, target 7 to (7-1)/3
		// = 2, and target 23 to 7, the last one; % 8 wraps any higher target back into the array.
		if (currentTarget == 0)
			signImages[(currentTarget / 3) % 8].setBackgroundResource(R.drawable.step_green);
		else
			signImages[((currentTarget - 1) / 3) % 8].setBackgroundResource(R.drawable.step_green);

		int level = PreferenceStore.getLevel(this, 1);
		// Locale.US keeps the number in ASCII digits whatever language the app is shown in.
		infoText.setText(String.format(Locale.US, getString(R.string.test), level));
	}

	protected void onDestroy() {
		AppWidgetManager mgr = AppWidgetManager.getInstance(this);
		WidgetProvider.updateWidget(this, mgr);

		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			startActivity(new Intent(this, MainActivity.class));
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	public void onStart() {
		super.onStart();
		Analytics.sendScreen(this, "TestActivity");
	}

}
