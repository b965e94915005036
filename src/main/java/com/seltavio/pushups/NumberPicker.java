package com.seltavio.pushups;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * A number from 0 to 30 (the days between reminders) with a "-" button, an editable field and a
 * "+" button.
 */
public class NumberPicker extends LinearLayout {

    private static final int MIN = 0;
    private static final int MAX = 30;

    private final EditText text;

    private int current;

    public NumberPicker(Context context) {
        this(context, null);
    }

    public NumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);

        Button minus = new Button(context);
        minus.setText("-");
        minus.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                commitInput();
                setCurrent(current - 1);
            }
        });
        text = new EditText(context);
        text.setInputType(InputType.TYPE_CLASS_NUMBER);
        text.setGravity(Gravity.CENTER);
        text.setEms(3);
        Button plus = new Button(context);
        plus.setText("+");
        plus.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                commitInput();
                setCurrent(current + 1);
            }
        });
        addView(minus);
        addView(text);
        addView(plus);
        setCurrent(MIN);
    }

    /**
     * Values outside 0..30 are moved to the nearest end.
     */
    public void setCurrent(int value) {
        current = Math.max(MIN, Math.min(MAX, value));
        text.setText(String.valueOf(current));
    }

    public int getCurrent() {
        return current;
    }

    /**
     * Takes what was typed as the current value; text that is no number keeps the old value.
     */
    public void commitInput() {
        try {
            setCurrent(Integer.parseInt(text.getText().toString().trim()));
        } catch (NumberFormatException e) {
            setCurrent(current);
        }
    }
}
