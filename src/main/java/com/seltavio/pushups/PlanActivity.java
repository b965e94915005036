/*
 * Shows the current training plan. onCreate binds the views and the start listener, then calls
 * refreshPlan, which reads the latest training record. From that record it sets the progress bar,
 * the per-set repetitions and their total, one highlighted sign image and a level label, and
 * reports the level to analytics. The start button resets the repeat counter and moves to
 * DoActivity. The adjust button clears the Fcl flag and moves to SelectActivity. Back moves to
 * MainActivity, and the home-screen widget is redrawn whenever this screen is destroyed.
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
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.seltavio.common.Analytics;
import com.seltavio.pushups.util.LayoutUtils;
import com.seltavio.pushups.util.PreferenceStore;

public class PlanActivity extends AppCompatLanguageActivity {

	private Button startButton;

	private TextView numText;

	private TextView totalText;

	private ProgressBar progressBar;
	
	/**
	 * target and level stay 0 when no training record exists, so the plan is then computed for
	 * target 0 at level 0.
	 */
	private int target;
	
	private int level;
	
	/**
	 * Starts null; each refreshPlan call restarts it at the first set (i == 0) and appends the
	 * rest.
	 */
	private String setsText;				
	
	/**
	 * The repeat counter goes back to 0 before DoActivity opens, and finish() removes this screen
	 * so it is not left behind the workout.
	 */
	View.OnClickListener startClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            PreferenceStore.setRepeat(PlanActivity.this, 0);
            Intent i = new Intent(PlanActivity.this, DoActivity.class);
            finish();
            startActivity(i);
        }
    };
    
    /**
     * Clearing the Fcl flag means the new_feature image is hidden the next time refreshPlan runs.
     */
    View.OnClickListener adjustClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            if(PreferenceStore.isFcl(PlanActivity.this))
                PreferenceStore.clearFcl(PlanActivity.this);
            Intent i = new Intent(PlanActivity.this, SelectActivity.class);
            finish();
            startActivity(i);
        }
    };
    
    /**
     * One slot per level sign, filled by bindViews and indexed by (target / 3) % 8 in refreshPlan.
     */
    private ImageView[] signImages = new ImageView[8];

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The no-title feature has to be requested before setContentView, and the screen is kept
		// awake while the plan is shown.
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
        getWindow().setFormat(PixelFormat.RGBA_8888);    
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        
        setContentView(R.layout.plan);
        // With fallbackMode set, only the layout is shown. Views, listeners and the plan are left
        // unbound.
        if(!fallbackMode) {
            ScrollView sv = (ScrollView) findViewById(R.id.sv_plan);
            int statusBarHeight = LayoutUtils.getStatusBarHeight(this);
            // Posted so the margin is applied after the ScrollView has been laid out.
            sv.post(() -> LayoutUtils.setTopMargin(sv, statusBarHeight));
        }
        else
            return;

		// Order matters: bindListeners needs startButton, and refreshPlan needs every view that
		// bindViews looks up.
		bindViews();
        bindListeners();
        refreshPlan();
	}
	
	protected void bindViews()
	{
		startButton = (Button) findViewById(R.id.plan_btn_start);
		numText = (TextView) findViewById(R.id.num);
		totalText = (TextView) findViewById(R.id.total);
		progressBar = (ProgressBar) findViewById(R.id.progress01);
		signImages[0] = (ImageView) findViewById(R.id.sign);
		signImages[1] = (ImageView) findViewById(R.id.sign2);
        signImages[2] = (ImageView) findViewById(R.id.sign3);
        signImages[3] = (ImageView) findViewById(R.id.sign4);
        signImages[4] = (ImageView) findViewById(R.id.sign5);
        signImages[5] = (ImageView) findViewById(R.id.sign6);
        signImages[6] = (ImageView) findViewById(R.id.sign7);
        signImages[7] = (ImageView) findViewById(R.id.sign8);
	}
	
	protected void bindListeners()
    {
        startButton.setOnClickListener(startClickListener);
	}
	
	protected void refreshPlan()
	{
		RecordDatabase db = RecordDatabase.getInstance();
        // step is used only to tell a fresh target (0) from one already started when target is a
        // multiple of 3.
        WorkoutRecord record = db.getLatestRecord(this, WorkoutType.TRAINING);
        int step = 0;
	    if(record != null)
        {
            target = record.getTarget();
            level = record.getLevel();
            step = record.getNum();
	    }
	    Log.d("Task", "target: " + target + "level: " + level); 
	           
        // calc progressbar
        int subLevel=1;
        // Progress within a level comes from target%3 and step. For example, target 7 gives 7%3=1,
        // so 33% and subLevel=2, and target 8 gives 66%.
        if(step == 0 && target%3 == 0)
        {
            progressBar.setProgress(0);
            subLevel=1;
        }
        else if(step != 0 && target%3 == 0)
        {
            progressBar.setProgress(25);
            subLevel=1;
        }
        else if (PreferenceStore.getLevel(this,1)>8)
        {
            progressBar.setProgress(100);
            subLevel=3;
        }
        else
        {
            progressBar.setProgress((target%3)*33);
            subLevel=2;
        }
        // the last entry is the total, the others are the single sets
        int[] sets = SetCalculator.getSets(this, target, level);

        // Every entry except the last is joined with trailing spaces, so sets {3, 4, 2, 9} show "3
        // 4 2 " with total 9.
        for(int i=0; i<sets.length-1; i++)
        {
            if(i!=0)
                setsText+=sets[i]+" ";
            else
                setsText=sets[i]+" ";
        }
        numText.setText(setsText);
        totalText.setText(sets[sets.length-1]+"");
	    
	    // There are eight signs, one per three targets, wrapping after 24.
	    // Target 7 marks signImages[2] and shows level 3.
	    signImages[(target / 3 )%8].setBackgroundResource(R.drawable.step_green);
        // Gives 1 to 8. For example, target 25 gives 25 / 3 = 8 and 8 % 8 = 0, so it marks
        // signImages[0] and shows level 1.
        int signLevel = ((target / 3 )%8)+1;
        Analytics.sendEvent(this, "UserLevel", "Level:"+signLevel,"SubLevel:"+subLevel,0L);
	    
		StringBuilder sb = new StringBuilder();
		sb.append(getString(R.string.level_prefix)).append(" ").append(signLevel);
		// The suffix follows target % 3: 0 gives "-1", 1 gives "-2" and 2 gives "-3". Target 7
		// ends the label with " 3-2".
		switch(target % 3)
		{
		case 0:
			sb.append("-1");
			break;
		case 1:
			sb.append("-2");
            break;
		case 2:
			sb.append("-3");
			break;
		}
		sb.append("(");
		// Levels 0, 1 and 2 map to easy, normal and hard; any other value leaves the parentheses
		// empty.
		switch(level)
		{
		case 0:
			sb.append(getString(R.string.easy));
	    	break;
		case 1:
			sb.append(getString(R.string.normal));
	    	break;
		case 2:
			sb.append(getString(R.string.hard));
	    	break;
		}
		sb.append(")");
		
		TextView tv = (TextView) findViewById(R.id.level_name);
		tv.setText(sb.toString());
        Button adjustButton = (Button) findViewById(R.id.adjust_level_button);
        // Bound here rather than in bindListeners, so each refresh sets the listener again.
        adjustButton.setOnClickListener(adjustClickListener);
        ImageView iv = (ImageView) findViewById(R.id.new_feature);
        // The new_feature marker is visible only while the Fcl flag is set.
        if(PreferenceStore.isFcl(this))
            iv.setVisibility(View.VISIBLE);
        else
            iv.setVisibility(View.INVISIBLE);
	}



    @Override
    protected void onDestroy() {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
        // The widget is redrawn every time this screen is destroyed, before the superclass
        // teardown.
        WidgetProvider.updateWidget(this, appWidgetManager);
        super.onDestroy();
    }

    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed: this screen finishes and MainActivity is started instead of the
		// default back behaviour.
		if(keyCode == KeyEvent.KEYCODE_BACK){
		    Intent intent = new Intent(this, MainActivity.class);
		    finish();
		    startActivity(intent);
		    return true;
		}
		else
            return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onStart() {
        super.onStart();
        // A screen view is reported on every onStart, including when the activity returns from the
        // background.
        Analytics.sendScreen(this, "PlanActivity");
    }
}
