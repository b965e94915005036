/*
 * Wraps a NumberPicker in an AlertDialog that starts at a given number. On Set it reports the
 * picker's value to an OnNumberSetListener, and Cancel closes without reporting.
 */
package com.seltavio.pushups;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;

public class NumberPickerDialog extends AlertDialog {

    private OnNumberSetListener listener;

    private NumberPicker picker;

    protected NumberPickerDialog(Context context, OnNumberSetListener listener, int current) {
        super(context);

        this.listener = listener;

        setTitle(R.string.number_input_title);
        View layout = LayoutInflater.from(context).inflate(R.layout.number_picker_dialog, null);
        picker = (NumberPicker) layout.findViewById(R.id.number_picker);
        picker.setCurrent(current);
        setView(layout);

        setButton(context.getString(R.string.set), new OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                applySelection();
                // Both buttons close through cancel, so any cancel listener on this dialog also
                // runs after a Set.
                dialog.cancel();
            }
        });

        setButton2(context.getString(R.string.cancel), new OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
    }

    private void applySelection() {
    	// The input is committed before the value is read, so the listener gets the value as it
    	// stands after that commit.
    	picker.commitInput();
        listener.onNumberSet(picker.getCurrent());
    }

    public interface OnNumberSetListener {
 
        void onNumberSet(int number);
        
    }

 }
