package com.seltavio.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * A button that shows its pressed state by itself: it is dimmed while pressed.
 */
public class AutoBgButton extends Button {

    public AutoBgButton(Context context) {
        super(context);
    }

    public AutoBgButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AutoBgButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        setAlpha(isPressed() ? 0.5f : 1.0f);
    }
}
