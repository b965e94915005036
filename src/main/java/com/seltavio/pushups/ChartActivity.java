/*
 * Shows one month of workout records as a chart, either as pushup counts or as calories derived
 * from them. The user changes month with buttons or horizontal swipes. The shared calendar holds
 * the month on view: moveMonth changes it, and updateChart must follow to copy it into year and
 * month, sum the records per day and replace the chart view. The Back key and the home button both
 * finish this activity and start MainActivity, and onDestroy refreshes the home-screen widget.
 */
package com.seltavio.pushups;

import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.seltavio.common.AutoBgButton;
import com.seltavio.common.Analytics;
import com.seltavio.pushups.util.LayoutUtils;
import com.seltavio.pushups.util.PreferenceStore;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class ChartActivity extends AppCompatLanguageActivity implements GestureDetector.OnGestureListener,
		View.OnClickListener, View.OnTouchListener {

	private GestureDetector gestureDetector;

	/**
	 * year and month (1 to 12) are copied from calendar by updateChart, and moveMonth steps from
	 * them.
	 */
	int year;
	int month;
	int daysInMonth;
	boolean isCalorieMode;

	private ChartRenderer chartRenderer;

	/**
	 * Each inner list is one series, and updateChart fills exactly one series per month.
	 */
	List<List<Double>> xValues = new ArrayList<List<Double>>();/* 存横坐标轴的值 */
	List<List<Double>> yValues = new ArrayList<List<Double>>();/* 保存曲线上各个点的值 */
	Calendar calendar;

	private RelativeLayout chartContainer;
	private AutoBgButton monthPreButton;
	private AutoBgButton monthNextButton;

	private AutoBgButton pushupsButton;
	private AutoBgButton calorieButton;

	private TextView recordTitle;

	private RelativeLayout chartLayout;

	private AutoBgButton homeButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFormat(PixelFormat.RGBA_8888);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.chart);
		// The views below do not exist when inflation failed, so all setup is skipped.
		if (fallbackMode)
			return;

		RelativeLayout titlebar = (RelativeLayout) findViewById(R.id.titlebar);
		int statusBarHeight = LayoutUtils.getStatusBarHeight(this);
		// Applied after layout through post, this pushes the title bar below the status bar.
		titlebar.post(() -> LayoutUtils.setTopMargin(titlebar, statusBarHeight));

		findViews();
		setListeners();
		initData();

		if (PreferenceStore.isFirstSlide(this)) {
			showSlideDialog();
		}
	}

	@Override
	protected void onDestroy() {
		AppWidgetManager manager = AppWidgetManager.getInstance(this);
        WidgetProvider.updateWidget(this, manager);
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent intent = new Intent(ChartActivity.this, MainActivity.class);
			ChartActivity.this.finish();
			startActivity(intent);

			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void findViews() {
		chartLayout = (RelativeLayout) findViewById(R.id.chartLayout);
		chartContainer = (RelativeLayout) findViewById(R.id.linearChart);
		monthPreButton = (AutoBgButton) findViewById(R.id.monthPre);
		monthNextButton = (AutoBgButton) findViewById(R.id.monthNext);
		recordTitle = (TextView) findViewById(R.id.recordTitle);

		pushupsButton = (AutoBgButton) findViewById(R.id.select_pushups);
		calorieButton = (AutoBgButton) findViewById(R.id.select_calorie);
		homeButton = (AutoBgButton) findViewById(R.id.chart_btn_home);
	}

	private void setListeners() {

		chartLayout.setOnTouchListener(this);
		chartLayout.setLongClickable(true);
		monthPreButton.setOnClickListener(this);
		monthNextButton.setOnClickListener(this);

		pushupsButton.setOnClickListener(this);
		calorieButton.setOnClickListener(this);
		homeButton.setOnClickListener(this);

	}

	private void initData() {
		gestureDetector = new GestureDetector(this);

		calendar = Calendar.getInstance();
		// isCalorieMode is still false here, so the first chart shows pushup counts for the
		// current month.
		updateChart(isCalorieMode);
	}

	private void updateChart(boolean calorieMode) {
		year = calendar.get(Calendar.YEAR);
		// Calendar months are 0-based, so a stored 2 becomes 3 and is shown padded as "03" in the
		// title.
		month = calendar.get(Calendar.MONTH) + 1;
		if (month < 10)
			recordTitle.setText(year + "-" + "0" + month);
		else
			recordTitle.setText(year + "-" + month);

		if (month == 1 || month == 3 || month == 5 || month == 7 || month == 8
				|| month == 10 || month == 12) {

			daysInMonth = 31;
		} else if (month == 4 || month == 6 || month == 9 || month == 11) {
			daysInMonth = 30;
		} else {
			if (year % 4 != 0) {
				daysInMonth = 28;
			} else {
				daysInMonth = 29;
			}
		}
		// One slot per day, indexed by day minus 1.
		int dayCounter[] = new int[daysInMonth];

		chartRenderer = new ChartRenderer(this);

		xValues.clear();
		yValues.clear();

		List<Double> xValue = new ArrayList<Double>(); /* 横坐标 */
		List<Double> yValue = new ArrayList<Double>(); /* 纵坐标 */

		RecordDatabase database = RecordDatabase.getInstance();
		List<WorkoutRecord> records = database.getRecords(this, year, month);

		if (records.size() > 0) {
			for (WorkoutRecord record : records) {
				// Several records on the same day are added together. getDay must lie in
				// 1..daysInMonth, or the index falls outside the array.
				dayCounter[record.getDay() - 1] += record.getNum();
			}
			for (int i = 0; i < dayCounter.length; i++) {
				xValue.add(Double.valueOf(i + 1));
				// Reads the isCalorieMode field rather than the calorieMode parameter. Every
				// caller passes that field, so both agree.
				if (!isCalorieMode) {
					yValue.add(Double.valueOf(dayCounter[i]));
				} else {
					// 0.18 calories per pushup, computed in float before widening to Double, so 50
					// pushups give about 9.
					yValue.add(Double.valueOf(dayCounter[i] * 0.18f));
				}
			}
			xValues.add(xValue);
			yValues.add(yValue);
		} else {
			// With no records, one point at (-1000, -1000) is passed instead of an empty series.
			xValue.add(Double.valueOf(-1000));
			yValue.add(Double.valueOf(-1000));
			xValues.add(xValue);
			yValues.add(yValue);
		}

		// The old chart is removed before the new one is added, so the container holds a single
		// chart.
		chartContainer.removeAllViews();
		chartContainer
				.addView(chartRenderer.createView(xValues, yValues, isCalorieMode));
	}

	public static final int SHOW_TYPE_LINE_NEXT_YEAR = 0; /* 下一年 */
	public static final int SHOW_TYPE_LINE_PRE_YEAR = 1; /* 上一年 */

	public static final int SHOW_TYPE_LINE_NEXT_MONTH = 2; /* 下一月 */
	public static final int SHOW_TYPE_LINE_PRE_MONTH = 3; /* 上一月 */

	/**
	 * Changes only calendar, so callers must refresh with updateChart. The month cases set day 1
	 * so a 31st cannot roll over, and lenient Calendar turns month 12 into January of year+1 and
	 * month -1 into December of year-1. The year cases keep the month and the day.
	 */
	public void moveMonth(int type) {
		switch (type) {

		case SHOW_TYPE_LINE_NEXT_YEAR:
			calendar.set(Calendar.YEAR, year + 1);
			calendar.set(Calendar.MONTH, month - 1);
			break;

		case SHOW_TYPE_LINE_PRE_YEAR:
			calendar.set(Calendar.YEAR, year - 1);
			calendar.set(Calendar.MONTH, month - 1);
			break;

		case SHOW_TYPE_LINE_NEXT_MONTH:
			calendar.set(year, month, 1);

			break;

		case SHOW_TYPE_LINE_PRE_MONTH:
			calendar.set(year, month - 2, 1);

			break;

		default:
			break;

		}
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.monthPre:
			moveMonth(SHOW_TYPE_LINE_PRE_MONTH);
			updateChart(isCalorieMode);
			break;

		case R.id.monthNext:
			moveMonth(SHOW_TYPE_LINE_NEXT_MONTH);
			updateChart(isCalorieMode);
			break;

		case R.id.select_pushups:
			isCalorieMode = false;
			// The two buttons swap text color and background so that the selected mode is
			// highlighted.
			calorieButton.setTextColor(0xFFF2B100);
			calorieButton.setBackgroundResource(R.drawable.blanktitlebar);

			pushupsButton.setTextColor(0xFF201F1C);
			pushupsButton.setBackgroundResource(R.drawable.titlebar_selected);
			updateChart(isCalorieMode);
			break;

		case R.id.select_calorie:
			isCalorieMode = true;
			pushupsButton.setTextColor(0xFFF2B100);
			pushupsButton.setBackgroundResource(R.drawable.blanktitlebar);

			calorieButton.setTextColor(0xFF201F1C);
			calorieButton.setBackgroundResource(R.drawable.titlebar_selected);
			updateChart(isCalorieMode);
			break;

		case R.id.chart_btn_home:
			Intent intent = new Intent(ChartActivity.this, MainActivity.class);
			ChartActivity.this.finish();
			startActivity(intent);
			break;

		}

	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		// A left swipe (start x greater than end x) of more than 150 pixels, faster than 100, goes
		// to the next month, and a right swipe goes to the previous one. For example, 400 to 200
		// is a left swipe of 200.
		if ((e1.getX() - e2.getX()) > 150 && Math.abs(velocityX) > 100) {
			moveMonth(SHOW_TYPE_LINE_NEXT_MONTH);
			updateChart(isCalorieMode);

		}
		if ((e1.getX() - e2.getX()) < -150 && Math.abs(velocityX) > 100) {
			moveMonth(SHOW_TYPE_LINE_PRE_MONTH);
			updateChart(isCalorieMode);

		}
		return false;
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Every touch on the chart layout goes to the gesture detector, which calls onFling.
		// onDown returns false, but the layout is long-clickable, so it takes the down event and
		// later moves still arrive here.
		return gestureDetector.onTouchEvent(event);
	}

	/**
	 * Builds the first-visit dialog and registers it with the base class tracker. Its ok button
	 * records that the slide dialog was seen and dismisses it.
	 */
	public void showSlideDialog() {
		final AlertDialog dialog = new AlertDialog.Builder(this).create();
		registerDialog(dialog);
		dialog.getWindow().setContentView(R.layout.slide_page_dialog);

		AutoBgButton ok = (AutoBgButton) dialog.findViewById(R.id.ok);
		ok.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				PreferenceStore.markNotFirstSlide(ChartActivity.this);
				dialog.dismiss();
			}

		});
	}

	@Override
	public void onStart() {
		super.onStart();
		Analytics.sendScreen(this, "ChartActivity");
	}
}
