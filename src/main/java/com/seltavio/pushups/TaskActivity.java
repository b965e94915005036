/*
 * Closes a training session and lets the user rate it. onCreate first stamps the end time and
 * saves a backup record, then shows three buttons whose listeners each read the latest training
 * record and pick the next screen. easyClickListener and hardClickListener also insert that record
 * again, dated today with count 0 and an adjusted target or level; rightClickListener only routes.
 * Below target 23 the buttons lead to ExitActivity. At 23 or above they lead to
 * CongratulationsActivity on the first finish and ChartActivity after, with one exception in
 * hardClickListener. The back key is swallowed, so a button is the way out.
 */
package com.seltavio.pushups;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ScrollView;

import com.seltavio.common.Analytics;
import com.seltavio.common.FitnessClient;
import com.seltavio.common.NetworkUtils;
import com.seltavio.pushups.backup.BackupRecord;
import com.seltavio.pushups.fitness.FitnessManager;
import com.seltavio.pushups.util.LayoutUtils;
import com.seltavio.pushups.util.PreferenceStore;

import java.util.Calendar;
import java.util.Date;

/**
 * 锻炼界面
 */
public class TaskActivity extends AppCompatLanguageActivity {

	/**
	 * Set only by connectFitnessClient, so it stays null unless Google Fit sync is on and the
	 * network was up when the screen was created. onActivityResult checks for null.
	 */
	private FitnessClient fitnessClient;


	private Button easyButton;
	private Button rightButton;
	private Button hardButton;
	
	/**
	 * Copied from the latest training record by each of the three buttons.
	 */
	private int currentLevel;
	/**
	 * Kept across clicks: when no training record exists, rightClickListener routes on the value
	 * left from earlier, which starts at 0 and so leads to ExitActivity.
	 */
	private int targetLevel;
	
	/**
	 * Read from the "Abort" intent extra in onCreate before bindViews and bindListeners use it;
	 * when true the easy button is hidden and never gets a listener.
	 */
	private boolean aborted;

	/**
	 * Writes nothing to the database. isFirstFinish is cleared right after it is read, so only the
	 * first finish at target 23 or above shows CongratulationsActivity.
	 */
	View.OnClickListener rightClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			Analytics.sendScreen(TaskActivity.this, "TaskActivity/right");
			WorkoutRecord record = RecordDatabase.getInstance().getLatestRecord(TaskActivity.this, WorkoutType.TRAINING);
			if (record != null) {
				targetLevel = record.getTarget();
			}
			if (targetLevel < 23) {
				Intent intent = new Intent(TaskActivity.this,
						ExitActivity.class);
				finish();
				startActivity(intent);
			} else {
				Intent intent = new Intent();
				if(PreferenceStore.isFirstFinish(TaskActivity.this)) {
					intent.setClass(TaskActivity.this, CongratulationsActivity.class);
					PreferenceStore.markNotFirstFinish(TaskActivity.this);
				} else {
					intent.setClass(TaskActivity.this,ChartActivity.class);
				}
				
				finish();
				startActivity(intent);
			}
		}
	};

	/**
	 * Does nothing without a training record. Otherwise the fetched record object is restamped
	 * with today's date and count 0 and inserted as a new training entry.
	 */
	View.OnClickListener easyClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			Analytics.sendScreen(TaskActivity.this, "TaskActivity/easy");
			Date date = new Date();
			WorkoutRecord record;

			record = RecordDatabase.getInstance().getLatestRecord(TaskActivity.this, WorkoutType.TRAINING);
			if (record != null) {
				targetLevel = record.getTarget();
				currentLevel = record.getLevel();
				if (targetLevel < 23) {
					// Date's deprecated getters return the year minus 1900 and a 0-based month,
					// hence the offsets; a date in March 2024 gives year 124 and month 2.
					record.setYear(date.getYear() + 1900);
					record.setMonth(date.getMonth() + 1);
					record.setDay(date.getDate());
					// Below 23 the target moves up one and the level is left as it was, e.g.
					// target 10 is stored as 11.
					record.setTarget(targetLevel + 1);
					record.setNum(0);
					record.setType(WorkoutType.TRAINING);
					RecordDatabase.getInstance().insertRecord(TaskActivity.this, record);
					Intent intent = new Intent(TaskActivity.this,
							ExitActivity.class);
					finish();
					startActivity(intent);
				} else {
					record.setYear(date.getYear() + 1900);
					record.setMonth(date.getMonth() + 1);
					record.setDay(date.getDate());
					record.setNum(0);
					record.setType(WorkoutType.TRAINING);
					RecordDatabase.getInstance().insertRecord(TaskActivity.this, record);
					// At 23 or above the target stays where it is; instead finishDiff goes up by
					// one and adjustRc is called with true, the opposite of the step
					// hardClickListener takes.
					PreferenceStore.setFinishDiff(TaskActivity.this,PreferenceStore.getFinishDiff(TaskActivity.this)+1);
					PreferenceStore.adjustRc(TaskActivity.this,true);
					Intent intent = new Intent();
					if(PreferenceStore.isFirstFinish(TaskActivity.this)) {
						intent.setClass(TaskActivity.this, CongratulationsActivity.class);
						PreferenceStore.markNotFirstFinish(TaskActivity.this);
					} else {
						intent.setClass(TaskActivity.this,ChartActivity.class);
					}
					
					finish();
					startActivity(intent);
				}
			}
		}
	};

	/**
	 * Does nothing without a training record. On the lower path it steps back one level if the
	 * level is above 0 and keeps the target; otherwise it drops the target by one, and at target 0
	 * with level 0 nothing changes. E.g. target 9 with level 2 gives target 9 with level 1, and
	 * target 9 with level 0 gives target 8 with level 0.
	 */
	View.OnClickListener hardClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			Analytics.sendScreen(TaskActivity.this, "TaskActivity/hard");
			Date date = new Date();
			int tempTarget;

			WorkoutRecord record;
			record = RecordDatabase.getInstance().getLatestRecord(TaskActivity.this, WorkoutType.TRAINING);
			if (record != null) {
				targetLevel = record.getTarget();
				currentLevel = record.getLevel();
				// Exactly 23 takes the lower path only while finishDiff is 0.
				if (targetLevel < 23
						|| (targetLevel == 23 && PreferenceStore.getFinishDiff(TaskActivity.this)==0)) {
					if (currentLevel > 0) {
						currentLevel = currentLevel - 1;
						tempTarget = targetLevel;
					} else if (targetLevel > 0) {
						tempTarget = targetLevel - 1;
					} else {
						tempTarget = targetLevel;
					}
					record.setYear(date.getYear() + 1900);
					record.setMonth(date.getMonth() + 1);
					record.setDay(date.getDate());
					record.setTarget(tempTarget);
					record.setLevel(currentLevel);
					record.setNum(0);
					record.setType(WorkoutType.TRAINING);
					RecordDatabase.getInstance().insertRecord(TaskActivity.this, record);
					
					// The stored level preference drops by one only when the target was lowered
					// from a positive multiple of 3: target 9 to 8 decrements it, but level 2 to 1
					// at target 9 does not, nor does target 10 to 9.
					if(targetLevel > 0 && targetLevel % 3 == 0 && targetLevel != tempTarget) {
						PreferenceStore.setLevel(TaskActivity.this,PreferenceStore.getLevel(TaskActivity.this, 1)-1);
					}

					Intent intent = new Intent(TaskActivity.this,
							ExitActivity.class);
					finish();
					startActivity(intent);
				} else {
					// Here the record keeps its target and level. finishDiff, if positive, goes
					// down by one; reaching 0 resets rc to 0, and any other result calls adjustRc
					// with false. E.g. finishDiff 2 becomes 1 with adjustRc(false), and 1 becomes
					// 0 with rc set to 0.
					record.setYear(date.getYear() + 1900);
					record.setMonth(date.getMonth() + 1);
					record.setDay(date.getDate());
					record.setNum(0);
					record.setType(WorkoutType.TRAINING);
					RecordDatabase.getInstance().insertRecord(TaskActivity.this, record);
					if(PreferenceStore.getFinishDiff(TaskActivity.this) > 0){
						PreferenceStore.setFinishDiff(TaskActivity.this,PreferenceStore.getFinishDiff(TaskActivity.this)-1);
						if(PreferenceStore.getFinishDiff(TaskActivity.this)==0) {
							PreferenceStore.setRc(TaskActivity.this,0);
						} else {
							PreferenceStore.adjustRc(TaskActivity.this,false);
						}
					}

					Intent intent = new Intent();
					if(PreferenceStore.isFirstFinish(TaskActivity.this)) {
						intent.setClass(TaskActivity.this, CongratulationsActivity.class);
						PreferenceStore.markNotFirstFinish(TaskActivity.this);
					} else {
						intent.setClass(TaskActivity.this,ChartActivity.class);
					}
					
					finish();
					startActivity(intent);
				}
				Log.d("TaskActivity",
						"target:" + targetLevel + "level" + currentLevel+"finish level"+PreferenceStore.getFinishDiff(TaskActivity.this));
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to come before setContentView, or Android throws an exception.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFormat(PixelFormat.RGBA_8888);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// Runs before setContentView and before the fallbackMode return, so a backup record is
		// written on every onCreate.
		saveTrainingRecord();
		
		setContentView(R.layout.task);

		// With fallbackMode set, no views or listeners are bound and the buttons do nothing.
		if (fallbackMode) {
			return;
		}
		
		final ScrollView scrollView = (ScrollView) findViewById(R.id.sv_task);

		final int statusBarHeight = LayoutUtils.getStatusBarHeight(this);
		// Posted to the view's message queue, so the top margin is applied after onCreate has
		// returned.
		scrollView.post(() -> LayoutUtils.setTopMargin(scrollView, statusBarHeight));

		aborted = getIntent().getBooleanExtra("Abort", false);

		bindViews();
		bindListeners();
		if(PreferenceStore.isSyncGoogleFit(this) && NetworkUtils.isConnected(this)) {
			connectFitnessClient();
		}

	}
	
	/**
	 * Stamps the end time, then writes a BackupRecord from the workout's start to its end. The count
	 * comes from the latest training record's num when one exists.
	 */
	private void saveTrainingRecord(){
		PreferenceStore.setWorkoutEndTime(this,Calendar.getInstance().getTimeInMillis());		
		BackupRecord backupRecord;
		backupRecord = new BackupRecord();
		backupRecord.setStartTime(PreferenceStore.getWorkoutStartTime(this));
		backupRecord.setEndTime(PreferenceStore.getWorkoutEndTime(this));
		WorkoutRecord record = RecordDatabase.getInstance().getLatestRecord(this, WorkoutType.TRAINING);
		if (record != null) {
			backupRecord.setCount(record.getNum());
		}
		RecordDatabase.getInstance().insertBackupRecord(this, backupRecord);
	}

	private void connectFitnessClient() {
		fitnessClient = FitnessManager.getInstance().getOrCreateClient(this,false);
		fitnessClient.connect();
	}

	/**
	 * INVISIBLE keeps the easy button's space in the layout, so the other two buttons stay where
	 * they are.
	 */
	protected void bindViews() {
		easyButton = findViewById(R.id.task_btn_easy);
		if (aborted)
			easyButton.setVisibility(View.INVISIBLE);
		rightButton = findViewById(R.id.task_btn_right);
		hardButton = findViewById(R.id.task_btn_hard);
	}

	/**
	 * Must run after bindViews, which assigns the three button fields used here.
	 */
	protected void bindListeners() {
		if (!aborted) {
			easyButton.setOnClickListener(easyClickListener);
		}
		rightButton.setOnClickListener(rightClickListener);
		hardButton.setOnClickListener(hardClickListener);
	}

	
	/**
	 * Refreshes the home-screen widget so its counts include the records this screen wrote.
	 */
	protected void onDestroy() {
		AppWidgetManager mgr = AppWidgetManager.getInstance(this);
		WidgetProvider.updateWidget(this, mgr);
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true consumes the back key, so it neither finishes this screen nor reaches the
		// default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 1000 goes to the fitness client, and only if connectFitnessClient created
		// it. Other codes get the default handling.
		if(requestCode == 1000) {
			if(fitnessClient != null) {
				fitnessClient.handleActivityResult(requestCode, resultCode, data);
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	public void onStart() {
		super.onStart();
		
		Analytics.sendScreen(this, "TaskActivity");
	}
}
