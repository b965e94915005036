package com.seltavio.common;

import android.app.Dialog;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows an activity's dialogs and carries them through pause and resume: the dialogs showing at
 * pause are dismissed, so no window leaks if the activity ends, and shown again at resume.
 */
public class DialogTracker {
    private final List<Dialog> dialogs = new ArrayList<>();
    private final List<Dialog> paused = new ArrayList<>();

    public void register(Dialog dialog) {
        dialogs.add(dialog);
        dialog.show();
    }

    public void pause() {
        for (Dialog dialog : dialogs) {
            if (dialog.isShowing()) {
                paused.add(dialog);
                dialog.dismiss();
            }
        }
        dialogs.clear();
    }

    public void resume() {
        for (Dialog dialog : paused) {
            register(dialog);
        }
        paused.clear();
    }
}
