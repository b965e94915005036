package com.seltavio.pushups;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.seltavio.common.Analytics;
import com.seltavio.pushups.util.PreferenceStore;

/**
 * The result of a free workout, from the extras WorkoutActivity.openStatistics passes: the total,
 * whether it set a new record and a new day record, and a chart of the total against both records.
 */
public class StatisticActivity extends AppCompatLanguageActivity {

	View.OnClickListener okListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			openMain();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.statistic);
		if (fallbackMode) {
			return;
		}

		Intent intent = getIntent();
		// openStatistics passes the counted reps and the ones added by hand separately.
		int total = intent.getIntExtra("Count", 0) + intent.getIntExtra("TempCount", 0);
		TextView totalText = (TextView) findViewById(R.id.statistic_total);
		totalText.setText(String.format(getString(R.string.statistic_total), total));
		findViewById(R.id.statistic_record).setVisibility(
				intent.getBooleanExtra("NewRecord", false) ? View.VISIBLE : View.GONE);
		findViewById(R.id.statistic_day_record).setVisibility(
				intent.getBooleanExtra("NewDayRecord", false) ? View.VISIBLE : View.GONE);

		ChartView chart = (ChartView) findViewById(R.id.statistic_chart);
		chart.setValues(total, PreferenceStore.getRecord(this), PreferenceStore.getTodayRecord(this));

		Button okButton = (Button) findViewById(R.id.statistic_btn_ok);
		okButton.setOnClickListener(okListener);
	}

	private void openMain() {
		Intent intent = new Intent(this, MainActivity.class);
		finish();
		startActivity(intent);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			openMain();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onStart() {
		super.onStart();
		Analytics.sendScreen(this, "StatisticActivity");
	}
}
