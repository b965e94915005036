package com.seltavio.pushups;

import android.content.Intent;
import android.graphics.Typeface;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import java.util.Date;

/**
 * Picks the difficulty for the current target on SelectActivity: 50 is easy, 75 normal and 100
 * hard, the level 0, 1 or 2 of a TRAINING record.
 */
public class SelectController {

	private final SelectActivity activity;

	public SelectController(SelectActivity activity) {
		this.activity = activity;
	}

	/**
	 * Marks the button of the current difficulty with bold green text.
	 */
	public void init() {
		WorkoutRecord record = RecordDatabase.getInstance().getLatestRecord(activity, WorkoutType.TRAINING);
		int level = record != null ? record.getLevel() : 0;
		Button[] buttons = { activity.button50, activity.button75, activity.button100 };
		buttons[level].setTypeface(Typeface.DEFAULT_BOLD);
		buttons[level].setTextColor(0xFF519008);
	}

	/**
	 * Saves a new TRAINING record dated today at the current target with the chosen level and no
	 * reps yet, as TaskActivity's buttons do, then shows the plan.
	 */
	public void select(int level) {
		Date date = new Date();
		WorkoutRecord record = RecordDatabase.getInstance().getLatestRecord(activity, WorkoutType.TRAINING);
		if (record == null) {
			record = new WorkoutRecord();
		}
		record.setYear(date.getYear() + 1900);
		record.setMonth(date.getMonth() + 1);
		record.setDay(date.getDate());
		record.setLevel(level);
		record.setNum(0);
		record.setType(WorkoutType.TRAINING);
		RecordDatabase.getInstance().insertRecord(activity, record);

		Intent intent = new Intent(activity, PlanActivity.class);
		activity.finish();
		activity.startActivity(intent);
	}

	/**
	 * Dims a button while it is held. Returns false so the click is still delivered.
	 */
	public boolean showPressed(View v, MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			v.setAlpha(0.5f);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			v.setAlpha(1f);
			break;
		}
		return false;
	}
}
