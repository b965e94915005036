/*
 * Runs a push-up workout screen: a rep is counted from a screen press-and-release or from the
 * light sensor reporting an approach, and reps closer together than 500 ms, or 800 ms when the
 * input source switches, are dropped. The total shown is count (counted reps, also lowered by the
 * subtract buttons) plus tempCount (set from the bottom popup's seek bar and step buttons). Every
 * change recomputes the record and gap texts and the newRecord flag from the stored record.
 * Completing saves the records and a WorkoutRecord and opens StatisticActivity. Sensor
 * registration is posted 500 ms after onResume and undone in onPause.
 */
package com.seltavio.pushups;

import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.seltavio.common.AutoBgButton;
import com.seltavio.common.Analytics;
import com.seltavio.common.ErrorDialog;
import com.seltavio.pushups.util.LayoutUtils;
import com.seltavio.pushups.util.PreferenceStore;

import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.Date;

@SuppressWarnings("deprecation")
public class WorkoutActivity extends AppCompatLanguageActivity implements
		LightSensorListener.LightChangeListener {

	private final WorkoutActivity.WorkoutHandler handler = new WorkoutHandler(
			WorkoutActivity.this);

	/**
	 * Static nested class, so it holds no implicit reference to the activity; activityRef holds
	 * only a weak one. Created with no Looper argument, so its posts run on the thread that
	 * constructed the activity.
	 */
	private static class WorkoutHandler extends Handler {
		private final WeakReference<WorkoutActivity> activityRef;

		private WorkoutHandler(WorkoutActivity activity) {
			this.activityRef = new WeakReference<WorkoutActivity>(activity);
		}
	}

	/**
	 * Posted with a 500 ms delay from onResume and removed in onPause, so a pause inside that
	 * delay cannot register the sensor after unregister has already run.
	 */
	Runnable registerSensorTask = new Runnable() {
		@Override
		public void run() {
			sensorListener.register();
		}
	};

	private Button soundButton;
	private RelativeLayout circleLayout;
	private TextView gapText;
	private TextView recordText;
	private TextView countText;
	private AutoBgButton arrowButton;
	private Button completeButton;
	public boolean soundOn;
	private LightSensorListener sensorListener;
	/**
	 * pressTime of the last rep that counted; 0 at start, so the first rep always passes the gap
	 * check in finishRep.
	 */
	private long lastCountTime;
	/**
	 * Wall-clock time of the latest startRep; finishRep measures gaps between press times, not
	 * release times.
	 */
	private long pressTime;
	/**
	 * Popup adjustment, kept equal to the seek bar's progress; only the popup changes it.
	 */
	public int tempCount;
	/**
	 * Reps counted by increaseCount, lowered by the subtract buttons once tempCount is used up;
	 * never set below 0 by them.
	 */
	public int count;
	/**
	 * True while count + tempCount is above the stored record; openStatistics reads it to decide
	 * whether to save a new record.
	 */
	public boolean newRecord;
	/**
	 * True between a press and its release, and during a sensor rep; it drops repeat presses and
	 * sensor hits while a finger is down.
	 */
	private boolean touching;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFormat(PixelFormat.RGBA_8888);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.workout);
		// With fallbackMode set only the layout is shown; onResume and onPause return early too, so
		// sensorListener and handler are never used.
		if (fallbackMode)
			return;
		RelativeLayout titleLayout = (RelativeLayout) findViewById(R.id.workout_titlebar);
		Button soundButton = (Button) findViewById(R.id.sound);
		// The status bar height is read once and applied through post, so the top margins are set
		// after the views are attached.
		final int height = LayoutUtils.getStatusBarHeight(this);
		titleLayout.post(() -> {
			LayoutUtils.setTopMargin(titleLayout, height);
		});
		soundButton.post(() -> {
			LayoutUtils.setTopMargin(soundButton, height);
		});
		// Created before findViews and initState, but not registered until registerSensorTask runs
		// after onResume.
		this.sensorListener = new LightSensorListener(this, this);
		// findViews must run first, since bindListeners and initState use the fields it fills.
		findViews();
		bindListeners();
		initState();
		// The popup hint dialog appears only until its OK button clears the first-popup flag.
		if (PreferenceStore.isFirstPopup(WorkoutActivity.this)) {
			showPopupDialog();
		}

	}

	protected void findViews() {
		this.soundButton = (Button) findViewById(R.id.sound);
		this.circleLayout = (RelativeLayout) findViewById(R.id.circle_layout);
		this.gapText = (TextView) findViewById(R.id.workout_gap);
		this.recordText = (TextView) findViewById(R.id.workout_record);
		this.countText = (TextView) findViewById(R.id.count);
		this.arrowButton = (AutoBgButton) findViewById(R.id.workout_arrow);
		this.completeButton = (Button) findViewById(R.id.workout_complete);
	}

	protected void bindListeners() {
		this.soundButton.setOnClickListener(this.soundClickListener);
		this.soundButton.setOnTouchListener(this.soundTouchListener);
		this.arrowButton.setOnClickListener(this.openPopupListener);
		this.completeButton.setOnClickListener(this.completeClickListener);
	}

	/**
	 * Resets a session: saves the start time, zeroes both counters, and sets the texts. With a
	 * stored record of 30 the count shows "0", the record "30" and the gap "30".
	 */
	protected void initState() {
		PreferenceStore
				.setWorkoutStartTime(this, Calendar.getInstance()
						.getTimeInMillis());
		this.newRecord = false;
		this.count = 0;
		this.tempCount = 0;
		this.countText.setText("" + (this.count + this.tempCount));
		this.recordText.setText("" + PreferenceStore.getRecord(this));
		this.gapText.setText(""
				+ (PreferenceStore.getRecord(this) - this.count - this.tempCount));
		// The workout hint is shown only while the first-run flag is set; its No button or the
		// first counted rep clears it.
		if (PreferenceStore.isFirst(this)) {
			showWorkoutDialog();
		}

		this.soundOn = PreferenceStore.isSound(this);
		if (this.soundOn) {
			this.soundButton.setBackgroundResource(R.drawable.button_soundon);
		} else {
			this.soundButton.setBackgroundResource(R.drawable.button_soundoff);
		}
	}

	/**
	 * Only flips and saves soundOn; the button image is changed by soundTouchListener.
	 */
	OnClickListener soundClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			if (WorkoutActivity.this.soundOn) {
				PreferenceStore.setSound(WorkoutActivity.this, false);
				WorkoutActivity.this.soundOn = false;
			} else {
				PreferenceStore.setSound(WorkoutActivity.this, true);
				WorkoutActivity.this.soundOn = true;
			}

		}
	};

	OnClickListener completeClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			openStatistics();
		}
	};

	OnClickListener popupCompleteListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			openStatistics();
		}
	};

	/**
	 * Touch listeners run before the view's own click handling, so on ACTION_UP soundOn still
	 * holds the old value and the image is set to the state the click is about to switch to.
	 * Returning false lets the click still reach soundClickListener.
	 */
	OnTouchListener soundTouchListener = new OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				if (WorkoutActivity.this.soundOn) {
					WorkoutActivity.this.soundButton
							.setBackgroundResource(R.drawable.button_soundonon);
				} else {
					WorkoutActivity.this.soundButton
							.setBackgroundResource(R.drawable.button_soundoffon);
				}
				break;
			case MotionEvent.ACTION_UP:
				if (WorkoutActivity.this.soundOn) {
					WorkoutActivity.this.soundButton
							.setBackgroundResource(R.drawable.button_soundoff);
				} else {
					WorkoutActivity.this.soundButton
							.setBackgroundResource(R.drawable.button_soundon);
				}
				break;
			}
			return false;
		}
	};

	/**
	 * Needs popupWindow to exist: onPause and the menu key check popupShowing first, and the title
	 * and outside-touch handlers exist only on a shown popup.
	 */
	private void dismissPopup() {
		this.popupShowing = false;
		this.popupWindow.dismiss();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (fallbackMode)
			return;
		// Nothing is registered here; the task runs 500 ms later unless onPause removes it first.
		this.handler.postDelayed(this.registerSensorTask, 500L);
	}

	@Override
	protected void onPause() {
		super.onPause();

		if (fallbackMode)
			return;

		// A popup left open would outlive the paused window, so it is closed here.
		if (this.popupShowing) {
			dismissPopup();
		}

		this.sensorListener.unregister();
		this.handler.removeCallbacks(this.registerSensorTask);
	}

	@Override
	protected void onDestroy() {
		// Runs even when fallbackMode skipped the setup, so the home-screen widget is refreshed
		// whenever this screen is destroyed.
		AppWidgetManager widgetManager = AppWidgetManager
				.getInstance(WorkoutActivity.this);
		WidgetProvider.updateWidget(this, widgetManager);
		super.onDestroy();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			Log.d("COUNT", "Action up");
			// A second down without an up is swallowed, so one press cannot start two reps.
			if (this.touching) {
				return true;
			}
			this.touching = true;
			// Source 1 marks touch; the previous source is kept so finishRep can tell a switch
			// from sensor to touch.
			this.lastInputSource = this.inputSource;
			this.inputSource = 1;
			startRep();
			break;
		case MotionEvent.ACTION_UP:
			Log.d("COUNT", "Action down");

			// An up with no matching down (touching false) is swallowed, so finishRep only judges
			// presses that startRep stamped.
			if (!this.touching) {
				return true;
			}
			finishRep();
			this.touching = false;
			break;
		}
		return false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back starts MainActivity and finishes this screen rather than just popping it, and
		// returns true to stop the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent i = new Intent(this, MainActivity.class);
			finish();
			startActivity(i);
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_MENU) {
			// The menu key toggles the adjustment popup on popupShowing.
			if (this.popupShowing) {
				dismissPopup();
			} else {
				showPopup();
			}
			return true;

		}
		return super.onKeyDown(keyCode, event);
	}

	private PopupWindow popupWindow;
	private View popupView;
	private ImageView popupTitle;
	private Button popupCompleteButton;
	private AutoBgButton subtractButton;
	private AutoBgButton plusButton;
	private AutoBgButton subtract10Button;
	private AutoBgButton plus10Button;
	private AutoBgButton subtract50Button;
	private AutoBgButton plus50Button;
	private SeekBar seekBar;
	boolean popupShowing;

	/**
	 * Builds a new PopupWindow on each call, anchors it full-width at the bottom of the content
	 * view, and wires the step buttons, seek bar and complete button to the shared counters.
	 */
	private void showPopup() {

		this.popupWindow = new PopupWindow(WorkoutActivity.this);
		this.popupWindow.setBackgroundDrawable(new ColorDrawable(
				android.graphics.Color.TRANSPARENT));
		this.popupWindow.setWidth(LayoutParams.FILL_PARENT);
		this.popupWindow.setHeight(LayoutParams.WRAP_CONTENT);
		LayoutInflater layoutInflater = LayoutInflater
				.from(WorkoutActivity.this);
		// If inflation fails an error dialog is shown and popupShowing stays false, so the menu
		// key will try again next time.
		try {
			this.popupView = layoutInflater.inflate(R.layout.number_control,
					null);
		} catch (Exception ex) {
			new ErrorDialog(this).show();
			return;
		}
		this.popupWindow.setContentView(this.popupView);
		this.popupTitle = (ImageView) this.popupView
				.findViewById(R.id.popup_title);
		this.popupTitle.setOnClickListener(this.titleClickListener);
		this.subtractButton = (AutoBgButton) this.popupView
				.findViewById(R.id.popup_subtract);
		this.subtractButton.setOnClickListener(this.subtractListener);
		this.plusButton = (AutoBgButton) this.popupView
				.findViewById(R.id.popup_plus);
		this.plusButton.setOnClickListener(this.plusListener);
		this.subtract10Button = (AutoBgButton) this.popupView
				.findViewById(R.id.popup_subtract10);
		this.subtract10Button.setOnClickListener(this.subtract10Listener);
		this.plus10Button = (AutoBgButton) this.popupView
				.findViewById(R.id.popup_plus10);
		this.plus10Button.setOnClickListener(this.plus10Listener);
		this.subtract50Button = (AutoBgButton) this.popupView
				.findViewById(R.id.popup_subtract50);
		this.subtract50Button.setOnClickListener(this.subtract50Listener);
		this.plus50Button = (AutoBgButton) this.popupView
				.findViewById(R.id.popup_plus50);
		this.plus50Button.setOnClickListener(this.plus50Listener);
		this.seekBar = (SeekBar) this.popupView.findViewById(R.id.seekbar);
		// The bar starts at the current tempCount. Its listener is attached only after that, so
		// this first setProgress does not reach seekBarListener.
		this.seekBar.setProgress(this.tempCount);
		this.seekBar.setOnSeekBarChangeListener(this.seekBarListener);
		this.popupCompleteButton = (AutoBgButton) this.popupView
				.findViewById(R.id.popup_btn_complete);
		this.popupCompleteButton
				.setOnClickListener(this.popupCompleteListener);
		// Root touches are consumed. A release above the top of the content panel (the transparent
		// area) closes the popup. Touches inside it do nothing here.
		this.popupView.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int contentTop = WorkoutActivity.this.popupView.findViewById(
						R.id.content).getTop();
				int y = (int) event.getY();
				if (event.getAction() == MotionEvent.ACTION_UP) {
					if (y < contentTop) {
						dismissPopup();
					}
				}
				return true;
			}
		});
		this.popupWindow.setAnimationStyle(R.style.AnimBottom);
		this.popupWindow.showAtLocation(
				(View) findViewById(R.id.content),
				Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
		this.popupShowing = true;
		this.popupWindow.setOutsideTouchable(true);
		this.popupWindow.setFocusable(true);
	}

	/**
	 * The listener ignores fromUser, so the step buttons' own setProgress calls come back here
	 * too. For a value within the bar's range it writes back the same tempCount and redraws the
	 * texts.
	 */
	SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			WorkoutActivity.this.tempCount = progress;
			WorkoutActivity.this.countText
					.setText(""
							+ (WorkoutActivity.this.count + WorkoutActivity.this.tempCount));
			// Gap = record − total. At 0 or more the stored record is shown. Below 0 the gap shows
			// "0" and the total becomes the record shown. With record 20, count 15 and tempCount
			// 6, 20 − 21 = −1, so the record reads "21" and newRecord is true. A total equal to
			// the record is not new.
			if (PreferenceStore.getRecord(WorkoutActivity.this)
					- WorkoutActivity.this.count - WorkoutActivity.this.tempCount >= 0) {
				WorkoutActivity.this.gapText
						.setText(""
								+ (PreferenceStore
										.getRecord(WorkoutActivity.this)
										- WorkoutActivity.this.count - WorkoutActivity.this.tempCount));
				WorkoutActivity.this.recordText.setText(""
						+ PreferenceStore.getRecord(WorkoutActivity.this));
				WorkoutActivity.this.newRecord = false;
			} else {
				WorkoutActivity.this.gapText.setText("0");
				WorkoutActivity.this.recordText
						.setText(""
								+ (WorkoutActivity.this.count + WorkoutActivity.this.tempCount));
				WorkoutActivity.this.newRecord = true;
			}

		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
		}
	};

	OnClickListener titleClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			dismissPopup();
		}

	};

	/**
	 * Does nothing at a total of 0. Otherwise it takes one from tempCount, keeping the bar in
	 * step, and once that is 0 it takes one from count. With count 5 and tempCount 0 the total
	 * drops to 4.
	 */
	OnClickListener subtractListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			if (WorkoutActivity.this.count + WorkoutActivity.this.tempCount > 0) {
				if (WorkoutActivity.this.tempCount > 0) {
					WorkoutActivity.this.tempCount--;
					WorkoutActivity.this.seekBar
							.setProgress(WorkoutActivity.this.tempCount);

				} else {
					WorkoutActivity.this.count--;
				}
				WorkoutActivity.this.countText
						.setText(""
								+ (WorkoutActivity.this.count + WorkoutActivity.this.tempCount));
				if (PreferenceStore.getRecord(WorkoutActivity.this)
						- WorkoutActivity.this.count
						- WorkoutActivity.this.tempCount >= 0) {
					WorkoutActivity.this.gapText
							.setText(""
									+ (PreferenceStore
											.getRecord(WorkoutActivity.this)
											- WorkoutActivity.this.count - WorkoutActivity.this.tempCount));
					WorkoutActivity.this.recordText.setText(""
							+ PreferenceStore.getRecord(WorkoutActivity.this));
					WorkoutActivity.this.newRecord = false;
				} else {
					WorkoutActivity.this.gapText.setText("0");
					WorkoutActivity.this.recordText
							.setText(""
									+ (WorkoutActivity.this.count + WorkoutActivity.this.tempCount));
					WorkoutActivity.this.newRecord = true;
				}

			}
		}
	};

	OnClickListener plusListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// Bounded by the bar's maximum and changes only tempCount, so count stays the number
			// of counted reps. The gap check runs only when a step was taken.
			if (WorkoutActivity.this.tempCount < WorkoutActivity.this.seekBar
					.getMax()) {
				WorkoutActivity.this.tempCount++;
				WorkoutActivity.this.seekBar
						.setProgress(WorkoutActivity.this.tempCount);
				WorkoutActivity.this.countText
						.setText(""
								+ (WorkoutActivity.this.count + WorkoutActivity.this.tempCount));
				if (PreferenceStore.getRecord(WorkoutActivity.this)
						- WorkoutActivity.this.count
						- WorkoutActivity.this.tempCount >= 0) {
					WorkoutActivity.this.gapText
							.setText(""
									+ (PreferenceStore
											.getRecord(WorkoutActivity.this)
											- WorkoutActivity.this.count - WorkoutActivity.this.tempCount));
					WorkoutActivity.this.recordText.setText(""
							+ PreferenceStore.getRecord(WorkoutActivity.this));
					WorkoutActivity.this.newRecord = false;
				} else {
					WorkoutActivity.this.gapText.setText("0");
					WorkoutActivity.this.recordText
							.setText(""
									+ (WorkoutActivity.this.count + WorkoutActivity.this.tempCount));
					WorkoutActivity.this.newRecord = true;
				}
			}
		}
	};

	/**
	 * Removes up to 10 from the total without going below 0, using tempCount first. With count 12
	 * and tempCount 4, the remaining 6 comes from count, giving count 6 and tempCount 0. With
	 * count 3 and tempCount 4, 3 − 6 is not above 0, so count becomes 0.
	 */
	OnClickListener subtract10Listener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (WorkoutActivity.this.count + WorkoutActivity.this.tempCount > 0) {
				if (WorkoutActivity.this.tempCount >= 10) {
					WorkoutActivity.this.tempCount = WorkoutActivity.this.tempCount - 10;
					WorkoutActivity.this.seekBar
							.setProgress(WorkoutActivity.this.tempCount);
				} else if (WorkoutActivity.this.tempCount > 0
						&& WorkoutActivity.this.tempCount < 10) {
					if (WorkoutActivity.this.count
							- (10 - WorkoutActivity.this.tempCount) > 0) {
						WorkoutActivity.this.count = WorkoutActivity.this.count
								- (10 - WorkoutActivity.this.tempCount);
					} else {
						WorkoutActivity.this.count = 0;
					}
					WorkoutActivity.this.tempCount = 0;
					WorkoutActivity.this.seekBar
							.setProgress(WorkoutActivity.this.tempCount);
				} else if (WorkoutActivity.this.tempCount <= 0) {
					// Only count is left here. With count 7 the step floors it to 0, not −3.
					if (WorkoutActivity.this.count > 10) {
						WorkoutActivity.this.count = WorkoutActivity.this.count - 10;
					} else {
						WorkoutActivity.this.count = 0;
					}
				}
				WorkoutActivity.this.countText
						.setText(""
								+ (WorkoutActivity.this.count + WorkoutActivity.this.tempCount));
				if (PreferenceStore.getRecord(WorkoutActivity.this)
						- WorkoutActivity.this.count
						- WorkoutActivity.this.tempCount >= 0) {
					WorkoutActivity.this.gapText
							.setText(""
									+ (PreferenceStore
											.getRecord(WorkoutActivity.this)
											- WorkoutActivity.this.count - WorkoutActivity.this.tempCount));
					WorkoutActivity.this.recordText.setText(""
							+ PreferenceStore.getRecord(WorkoutActivity.this));
					WorkoutActivity.this.newRecord = false;
				} else {
					WorkoutActivity.this.gapText.setText("0");
					WorkoutActivity.this.recordText
							.setText(""
									+ (WorkoutActivity.this.count + WorkoutActivity.this.tempCount));
					WorkoutActivity.this.newRecord = true;
				}

			}
		}
	};

	OnClickListener plus10Listener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// A step that would reach or pass the maximum takes the else branch. That adds max −
			// progress, and since progress equals tempCount it lands on the maximum. With max 100
			// and tempCount 95: 95 + (100 − 95) = 100.
			if (WorkoutActivity.this.tempCount + 10 < WorkoutActivity.this.seekBar
					.getMax()) {
				WorkoutActivity.this.tempCount += 10;
				WorkoutActivity.this.seekBar
						.setProgress(WorkoutActivity.this.tempCount);
				WorkoutActivity.this.countText
						.setText(""
								+ (WorkoutActivity.this.count + WorkoutActivity.this.tempCount));
			} else {
				WorkoutActivity.this.tempCount = WorkoutActivity.this.tempCount
						+ (WorkoutActivity.this.seekBar.getMax() - WorkoutActivity.this.seekBar
								.getProgress());
				WorkoutActivity.this.seekBar
						.setProgress(WorkoutActivity.this.tempCount);
				WorkoutActivity.this.countText
						.setText(""
								+ (WorkoutActivity.this.count + WorkoutActivity.this.tempCount));
			}
			// Unlike plusListener, this check runs on both branches, even when tempCount was
			// already at the maximum.
			if (PreferenceStore.getRecord(WorkoutActivity.this)
					- WorkoutActivity.this.count
					- WorkoutActivity.this.tempCount >= 0) {
				WorkoutActivity.this.gapText
						.setText(""
								+ (PreferenceStore
										.getRecord(WorkoutActivity.this)
										- WorkoutActivity.this.count - WorkoutActivity.this.tempCount));
				WorkoutActivity.this.recordText.setText(""
						+ PreferenceStore.getRecord(WorkoutActivity.this));
				WorkoutActivity.this.newRecord = false;
			} else {
				WorkoutActivity.this.gapText.setText("0");
				WorkoutActivity.this.recordText
						.setText(""
								+ (WorkoutActivity.this.count + WorkoutActivity.this.tempCount));
				WorkoutActivity.this.newRecord = true;
			}
		}
	};

	/**
	 * The same three cases as subtract10Listener with a step of 50. With count 30 and tempCount
	 * 20, the remaining 30 is taken from count; 30 − 30 is not above 0, so count becomes 0 and the
	 * total becomes 0.
	 */
	OnClickListener subtract50Listener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			if (WorkoutActivity.this.count + WorkoutActivity.this.tempCount > 0) {
				if (WorkoutActivity.this.tempCount >= 50) {
					WorkoutActivity.this.tempCount = WorkoutActivity.this.tempCount - 50;
					WorkoutActivity.this.seekBar
							.setProgress(WorkoutActivity.this.tempCount);
				} else if (WorkoutActivity.this.tempCount > 0
						&& WorkoutActivity.this.tempCount < 50) {
					if (WorkoutActivity.this.count
							- (50 - WorkoutActivity.this.tempCount) > 0) {
						WorkoutActivity.this.count = WorkoutActivity.this.count
								- (50 - WorkoutActivity.this.tempCount);
					} else {
						WorkoutActivity.this.count = 0;
					}
					WorkoutActivity.this.tempCount = 0;
					WorkoutActivity.this.seekBar
							.setProgress(WorkoutActivity.this.tempCount);
				} else if (WorkoutActivity.this.tempCount <= 0) {
					if (WorkoutActivity.this.count > 50) {
						WorkoutActivity.this.count = WorkoutActivity.this.count - 50;
					} else {
						WorkoutActivity.this.count = 0;
					}
				}
				WorkoutActivity.this.countText
						.setText(""
								+ (WorkoutActivity.this.count + WorkoutActivity.this.tempCount));
				if (PreferenceStore.getRecord(WorkoutActivity.this)
						- WorkoutActivity.this.count
						- WorkoutActivity.this.tempCount >= 0) {
					WorkoutActivity.this.gapText
							.setText(""
									+ (PreferenceStore
											.getRecord(WorkoutActivity.this)
											- WorkoutActivity.this.count - WorkoutActivity.this.tempCount));
					WorkoutActivity.this.recordText.setText(""
							+ PreferenceStore.getRecord(WorkoutActivity.this));
					WorkoutActivity.this.newRecord = false;
				} else {
					WorkoutActivity.this.gapText.setText("0");
					WorkoutActivity.this.recordText
							.setText(""
									+ (WorkoutActivity.this.count + WorkoutActivity.this.tempCount));
					WorkoutActivity.this.newRecord = true;
				}

			}
		}
	};

	OnClickListener plus50Listener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// The same clamping as plus10Listener with a step of 50. With max 100 and tempCount
			// 60, the else branch sets tempCount to 100.
			if (WorkoutActivity.this.tempCount + 50 < WorkoutActivity.this.seekBar
					.getMax()) {
				WorkoutActivity.this.tempCount += 50;
				WorkoutActivity.this.seekBar
						.setProgress(WorkoutActivity.this.tempCount);
				WorkoutActivity.this.countText
						.setText(""
								+ (WorkoutActivity.this.count + WorkoutActivity.this.tempCount));
			} else {
				WorkoutActivity.this.tempCount = WorkoutActivity.this.tempCount
						+ (WorkoutActivity.this.seekBar.getMax() - WorkoutActivity.this.seekBar
								.getProgress());
				WorkoutActivity.this.seekBar
						.setProgress(WorkoutActivity.this.tempCount);
				WorkoutActivity.this.countText
						.setText(""
								+ (WorkoutActivity.this.count + WorkoutActivity.this.tempCount));
			}
			if (PreferenceStore.getRecord(WorkoutActivity.this)
					- WorkoutActivity.this.count
					- WorkoutActivity.this.tempCount >= 0) {
				WorkoutActivity.this.gapText
						.setText(""
								+ (PreferenceStore
										.getRecord(WorkoutActivity.this)
										- WorkoutActivity.this.count - WorkoutActivity.this.tempCount));
				WorkoutActivity.this.recordText.setText(""
						+ PreferenceStore.getRecord(WorkoutActivity.this));
				WorkoutActivity.this.newRecord = false;
			} else {
				WorkoutActivity.this.gapText.setText("0");
				WorkoutActivity.this.recordText
						.setText(""
								+ (WorkoutActivity.this.count + WorkoutActivity.this.tempCount));
				WorkoutActivity.this.newRecord = true;
			}
		}
	};

	OnClickListener openPopupListener = new OnClickListener() {

		@Override
		public void onClick(View arg0) {
			showPopup();
		}
	};

	/**
	 * Ends the session. It saves the total as the record when newRecord is set and compares
	 * today's stored reps plus this session with getTodayRecord. It inserts a PRACTICE record and
	 * opens StatisticActivity, passing count and tempCount separately.
	 */
	private void openStatistics() {
		Intent i = new Intent(this, StatisticActivity.class);
		boolean isNewRecord = false;
		if (this.newRecord) {
			isNewRecord = true;
			PreferenceStore.setRecord(this, this.count + this.tempCount);
		}
		Date nowDate = new Date();
		// The Date getters count years from 1900 and months from 0, so both are shifted to
		// calendar values before the lookup and the record.
		int nowYear = nowDate.getYear() + 1900;
		int nowMonth = nowDate.getMonth() + 1;
		int nowDay = nowDate.getDate();
		// Read before this session's record is inserted below, so the session is added once. With
		// 40 reps earlier today, 25 now and a stored value of 60, 65 > 60 is saved and
		// NewDayRecord is true.
		int todayRepNum = RecordDatabase.getInstance().getCountForDate(this,
				nowYear, nowMonth, nowDay);
		boolean isNewDayRecord = false;
		if (this.count + todayRepNum + this.tempCount > PreferenceStore
				.getTodayRecord(this)) {
			isNewDayRecord = true;
			PreferenceStore.setTodayRecord(this, todayRepNum + this.count
					+ this.tempCount);
		}
		WorkoutRecord record = new WorkoutRecord();
		record.setYear(nowYear);
		record.setMonth(nowMonth);
		record.setDay(nowDay);
		record.setTarget(0);
		record.setLevel(0);
		record.setNum(this.count + this.tempCount);
		record.setType(WorkoutType.PRACTICE);
		RecordDatabase.getInstance().insertRecord(this, record);
		i.putExtra("NewRecord", isNewRecord);
		i.putExtra("Count", this.count);
		i.putExtra("TempCount", this.tempCount);
		i.putExtra("NewDayRecord", isNewDayRecord);
		startActivity(i);
		// Finished after starting StatisticActivity, so back from there does not return to a
		// session already saved.
		finish();
	}

	public void showWorkoutDialog() {
		final AlertDialog dialog = new AlertDialog.Builder(this).create();
		registerDialog(dialog);
		dialog.getWindow().setGravity(Gravity.CENTER_HORIZONTAL);
		dialog.getWindow().setContentView(R.layout.workout_dialog);
		AutoBgButton no = (AutoBgButton) dialog.findViewById(R.id.no);
		no.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clears the first-run flag, so initState stops showing this dialog; increaseCount
				// clears the same flag on the first counted rep.
				PreferenceStore.markNotFirst(WorkoutActivity.this);
				dialog.dismiss();
			}
		});
	}

	public void showPopupDialog() {
		final AlertDialog dialog = new AlertDialog.Builder(this).create();
		registerDialog(dialog);
		dialog.getWindow().setContentView(R.layout.popup_dialog);
		AutoBgButton ok = (AutoBgButton) dialog.findViewById(R.id.ok);
		ok.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clears the first-popup flag checked in onCreate, so this hint appears only until
				// it is confirmed once.
				PreferenceStore.markNotFirstPopup(WorkoutActivity.this);
				dialog.dismiss();
			}
		});
	}

	@Override
	public void onLightDirectionChanged(int direction) {
		Log.d("LIGHT", "sensor type:" + direction);
		// Only direction 1 (closer) counts a rep; any other value is just logged.
		if (direction == 1) {
			Log.d("LIGHT", "distance closer");
			onSensorNear();
		} else {
			Log.d("LIGHT", "distance further");
		}

	}

	/**
	 * Adds one counted rep, then redraws total, gap and record with the same rule as the popup
	 * listeners, and plays a sound when enabled.
	 */
	private void increaseCount() {
		if (PreferenceStore.isFirst(this)) {
			PreferenceStore.markNotFirst(this);
		}
		Log.d("COUNT", "oldcount:" + this.count);
		this.count++;
		Log.d("COUNT", "newcount:" + this.count + " tempcount:"
				+ this.tempCount);
		this.countText.setText("" + (this.count + this.tempCount));
		if (PreferenceStore.getRecord(this) - this.count - this.tempCount >= 0) {
			this.gapText.setText(""
					+ (PreferenceStore.getRecord(this) - this.count - this.tempCount));
			this.newRecord = false;
			this.recordText.setText("" + PreferenceStore.getRecord(this));
		} else {
			this.gapText.setText("0");
			this.recordText.setText("" + (this.count + this.tempCount));
			this.newRecord = true;
		}
		if (this.soundOn) {
			// Tests count alone, not the total. Every tenth counted rep (count 10, 20, …) plays
			// sample 0 and the others play sample 1.
			if (this.count% 10 != 0) {
				SoundManager.getInstance(getApplicationContext()).play(
						1, 1.0F);
			} else {
				SoundManager.getInstance(getApplicationContext()).play(
						0, 1.0F);
			}
		}
	}
	/**
	 * inputSource is 1 for touch and 0 for sensor input; finishRep compares it with lastInputSource
	 * to pick the 500 or 800 ms gap.
	 */
	private int lastInputSource = 0;
	private int inputSource = 0;
	
	/**
	 * Ends a rep: restores the idle circle and counts it only if the gap since the last counted
	 * press is long enough.
	 */
	private void finishRep() {

		this.circleLayout.setBackgroundResource(R.drawable.circle_yellow);

		Log.d("COUNT", "FirstTime:" + this.lastCountTime + " SecondTime"
				+ this.pressTime + "interval:"
				+ (this.pressTime - this.lastCountTime));
		// a switch between touch and sensor input needs a longer gap to count
		if((lastInputSource != inputSource && (this.pressTime - this.lastCountTime) > 800) || (lastInputSource == inputSource && (this.pressTime - this.lastCountTime) > 500)){
			increaseCount();
			// Only counted reps move lastCountTime, so a dropped rep does not push back the next
			// allowed one.
			this.lastCountTime = this.pressTime;
		}
	}

	/**
	 * Shows the pressed circle and stamps the press time that finishRep compares.
	 */
	private void startRep() {
		this.circleLayout.setBackgroundResource(R.drawable.circle_yellowon);

		this.pressTime = System.currentTimeMillis();
	}

	/**
	 * A sensor approach is a whole rep in one step: startRep stamps the time and finishRep judges
	 * it at once, with inputSource 0 marking sensor input. It is dropped while a finger is down,
	 * so one press and a sensor hit cannot both count.
	 */
	private void onSensorNear() {
		
		if (this.touching) {
			return;
		}
		this.touching = true;
		this.lastInputSource = this.inputSource;
		this.inputSource = 0;
		startRep();
		finishRep();
		// touching is cleared before returning, so the next screen press is not blocked by a
		// sensor rep.
		this.touching = false;
	}

	@Override
	public void onStart() {
		super.onStart();
		// Reports the screen under the name "WorkoutActivity" each time the activity starts.
		Analytics.sendScreen(this, "WorkoutActivity");
	}

	@Override
	public void onSensorAccuracy(Sensor sensor, int accuracy) {
	}
}
