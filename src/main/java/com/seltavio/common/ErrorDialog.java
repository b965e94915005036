package com.seltavio.common;

import android.app.AlertDialog;
import android.content.Context;

import com.seltavio.pushups.R;

/**
 * Tells the user that something went wrong, with an OK button that closes it.
 */
public class ErrorDialog {
    private final Context context;

    public ErrorDialog(Context context) {
        this.context = context;
    }

    public void show() {
        new AlertDialog.Builder(context)
                .setMessage(R.string.error_message)
                .setPositiveButton(R.string.ok, null)
                .show();
    }
}
