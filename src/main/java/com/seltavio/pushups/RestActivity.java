package com.seltavio.pushups;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.seltavio.common.Analytics;
import com.seltavio.pushups.util.PreferenceStore;

/**
 * The rest between two sets: counts the stored rest time down one second at a time, then returns
 * to DoActivity for the next set. Skip and Back return at once.
 */
public class RestActivity extends AppCompatLanguageActivity {

    /**
     * Created with the activity on the main thread, so the ticks run there and can update the
     * view.
     */
    private final Handler handler = new Handler();

    private TextView countView;

    private int secondsLeft;

    /**
     * Posted every second while the screen is resumed; onPause removes it, so the count halts.
     */
    Runnable tickTask = new Runnable() {
        @Override
        public void run() {
            // Example: a stored count of 3 shows 3, then 2 after one second and 1 after two; the
            // third tick reaches 0 and opens the next set, so 0 is never shown.
            secondsLeft--;
            if (secondsLeft > 0) {
                countView.setText(secondsLeft + "");
                handler.postDelayed(tickTask, 1000);
            } else {
                openNextSet();
            }
        }
    };

    View.OnClickListener skipListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            openNextSet();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.rest);
        if (fallbackMode) {
            return;
        }
        countView = (TextView) findViewById(R.id.rest_count);
        Button skipButton = (Button) findViewById(R.id.rest_btn_skip);
        skipButton.setOnClickListener(skipListener);

        // A stored value of 0 or less makes the first tick open the next set after one second.
        secondsLeft = PreferenceStore.getTimeCount(this);
        countView.setText(secondsLeft + "");
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (fallbackMode) {
            return;
        }
        // Each resume posts one tick and each pause removes it, so at most one tick is pending.
        handler.postDelayed(tickTask, 1000);
    }

    @Override
    protected void onPause() {
        super.onPause();
        handler.removeCallbacks(tickTask);
    }

    private void openNextSet() {
        // Removing the pending tick keeps a Skip or Back from being followed by a second
        // openNextSet.
        handler.removeCallbacks(tickTask);
        Intent intent = new Intent(this, DoActivity.class);
        // Finishing first keeps this rest screen out of the back stack.
        finish();
        startActivity(intent);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back leads to the next set, as Skip does, rather than to the previous screen.
            openNextSet();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onStart() {
        super.onStart();
        Analytics.sendScreen(this, "RestActivity");
    }
}
