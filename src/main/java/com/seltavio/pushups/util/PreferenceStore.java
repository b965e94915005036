/*
 * Static getters and setters over the app's default SharedPreferences, one key per setting. The
 * preferences object is cached in a static field by ensurePrefs, which each method except getAll
 * runs before touching it. Most setters write with commit, which blocks until the write finishes;
 * putLongPref and putBoolPref use apply instead. setRecord and setTodayRecord first copy the old
 * value into a backup key. resetAll zeroes the progress keys, and restoreAll loads a fixed list of
 * keys from a map.
 */
package com.seltavio.pushups.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.Calendar;
import java.util.Map;
import java.util.Random;

public class PreferenceStore {
    /**
     * Filled from the first Context passed in; later contexts reuse the same object.
     */
    private static SharedPreferences prefs = null;

    private static void ensurePrefs(Context context) {
        if (prefs == null) {
            prefs = PreferenceManager.getDefaultSharedPreferences(context);
        }
    }

    public static boolean isFirst(Context context) {
        ensurePrefs(context);
        // True until markNotFirst stores false.
        return prefs.getBoolean("first", true);
    }

    public static void markNotFirst(Context context) {
        ensurePrefs(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("first", false);
        // commit writes synchronously and its boolean result is ignored here.
        editor.commit();
    }

    public static boolean isFirstRemind(Context context) {
        ensurePrefs(context);
        return prefs.getBoolean("firstRemind", true);
    }

    public static void markNotFirstRemind(Context context) {
        ensurePrefs(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("firstRemind", false);
        editor.commit();
    }


    public static int getRepeat(Context context) {
        ensurePrefs(context);
        return prefs.getInt("repeat", 0);
    }

    public static void setRepeat(Context context, int count) {
        ensurePrefs(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("repeat", count);
        editor.commit();
    }

    public static boolean isSound(Context context) {
        ensurePrefs(context);
        return prefs.getBoolean("Sound", true);
    }

    public static void setSound(Context context, boolean playSound) {
        ensurePrefs(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("Sound", playSound);
        editor.commit();
    }

    /**
     * The level parameter is only the default returned when no "level" value is stored.
     */
    public static int getLevel(Context context, int level) {
        ensurePrefs(context);
        return prefs.getInt("level", level);
    }

    public static void setLevel(Context context, int level) {
        ensurePrefs(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("level", level);
        editor.commit();
    }

    public static boolean isAlarmWeekly(Context context) {
        ensurePrefs(context);
        // The key is stored as spelled, "alamr_w"; renaming it would make existing installs read
        // the default true.
        return prefs.getBoolean("alamr_w", true);
    }

    public static void setAlarmWeekly(Context context, boolean weekly) {
        ensurePrefs(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("alamr_w", weekly);
        editor.commit();
    }

    public static boolean isAlarmPrompt(Context context) {
        ensurePrefs(context);
        return prefs.getBoolean("alamr_t", true);
    }

    public static void setAlarmPrompt(Context context, boolean show) {
        ensurePrefs(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("alamr_t", show);
        editor.commit();
    }

    public static int getLanguage(Context context) {
        ensurePrefs(context);
        // -1 means no language was ever chosen.
        return prefs.getInt("language", -1);
    }

    public static void setLanguage(Context context, int selection) {
        ensurePrefs(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("language", selection);
        editor.commit();
    }

    public static int getAccessCount(Context context) {
        ensurePrefs(context);
        return prefs.getInt("ACCESS_COUNT", 0);
    }

    public static void setAccessCount(Context context, int accessCount) {
        ensurePrefs(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("ACCESS_COUNT", accessCount);
        editor.commit();
    }

    public static int getRecord(Context context) {
        ensurePrefs(context);
        return prefs.getInt("Record", 0);
    }

    public static void setRecord(Context context, int record) {
        ensurePrefs(context);
        // The current value is saved as the backup first: with Record 20, setRecord(25) leaves
        // RecordBackUp 20 and Record 25. These are two separate commits.
        setRecordBackUp(context, getRecord(context));
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("Record", record);
        editor.commit();
    }

    public static int getRecordBackUp(Context context) {
        ensurePrefs(context);
        return prefs.getInt("RecordBackUp", 0);
    }

    public static void setRecordBackUp(Context context, int recordBackUp) {
        ensurePrefs(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("RecordBackUp", recordBackUp);
        editor.commit();
    }

    public static int getTodayRecord(Context context) {
        ensurePrefs(context);
        return prefs.getInt("TodayRecord", 0);
    }

    public static void setTodayRecord(Context context, int todayRecord) {
        ensurePrefs(context);
        // Same backup step as setRecord, for the today record.
        setTodayRecordBackUp(context, getTodayRecord(context));
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("TodayRecord", todayRecord);
        editor.commit();
    }

    public static int getTodayRecordBackUp(Context context) {
        ensurePrefs(context);
        return prefs.getInt("TodayRecordBackUp", 0);
    }

    public static void setTodayRecordBackUp(Context context, int todayRecordBackUp) {
        ensurePrefs(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("TodayRecordBackUp", todayRecordBackUp);
        editor.commit();
    }

    public static boolean isFirstPopup(Context context) {
        ensurePrefs(context);
        return prefs.getBoolean("FirstPopup", true);
    }

    public static void markNotFirstPopup(Context context) {
        ensurePrefs(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("FirstPopup", false);
        editor.commit();
    }

    public static void setFinishDiff(Context context, int finishDiff) {
        ensurePrefs(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("FinishDiff", finishDiff);
        editor.commit();
    }

    public static int getFinishDiff(Context context) {
        ensurePrefs(context);
        return prefs.getInt("FinishDiff", 0);
    }

    public static boolean isFirstFinish(Context context) {
        ensurePrefs(context);
        return prefs.getBoolean("firstFinish", true);
    }

    public static void markNotFirstFinish(Context context) {
        // This is the only public way to store false; resetAll sets the flag back to true through
        // the private setter.
        setFirstFinish(context, false);
    }

    private static void setFirstFinish(Context context, boolean firstFinish) {
        ensurePrefs(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("firstFinish", firstFinish);
        editor.commit();
    }

    public static boolean isFirstSlide(Context context) {
        ensurePrefs(context);
        // The key has a leading space, " FirstSlide", and restoreAll uses the same spelling, so
        // both must change together.
        return prefs.getBoolean(" FirstSlide", true);
    }

    public static void markNotFirstSlide(Context context) {
        ensurePrefs(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(" FirstSlide", false);
        editor.commit();
    }

    public static void setBackground(Context context, boolean inBg) {
        ensurePrefs(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("Background", inBg);
        editor.commit();
    }

    public static boolean isBackground(Context context) {
        ensurePrefs(context);
        return prefs.getBoolean("Background", false);
    }

    public static void setTimeCount(Context context, int timeCount) {
        ensurePrefs(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("time_count", timeCount);
        editor.commit();
    }

    public static int getTimeCount(Context context) {
        ensurePrefs(context);
        // Defaults to 60 when unset.
        return prefs.getInt("time_count", 60);
    }

    public static boolean isFcl(Context context) {
        ensurePrefs(context);
        return prefs.getBoolean("FCL", true);
    }

    public static void clearFcl(Context context) {
        ensurePrefs(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("FCL", false);
        editor.commit();
    }

    public static int getRc(Context context) {
        ensurePrefs(context);
        return prefs.getInt("RC", 0);
    }

    public static void setRc(Context context, int rc) {
        ensurePrefs(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("RC", rc);
        editor.commit();
    }

    /**
     * Up adds 1 to 3 (nextInt(3) gives 0 to 2, plus 1), with no upper limit. Down subtracts 1 or
     * 2, clamped at 0: RC 1 minus 2 gives -1, stored as 0.
     */
    public static void adjustRc(Context context, boolean isUp) {
        Random random = new Random();
        int newRc;
        int currentRc = getRc(context);
        if (isUp) {
            newRc = currentRc + (random.nextInt(3) + 1);
        } else {
            newRc = currentRc - (random.nextInt(2) + 1);
            if (newRc < 0) {
                newRc = 0;
            }
        }
        Log.d("PERFERS", "random count:" + newRc);
        setRc(context, newRc);
    }

    /**
     * Order matters: setRecord(0) first copies the old Record into RecordBackUp, then
     * setRecordBackUp(0) overwrites that copy, so both end at 0; the today pair works the same
     * way. Keys such as language, sound and the first-run flags are left untouched.
     */
    public static void resetAll(Context context) {
        setRecord(context, 0);
        setRecordBackUp(context, 0);
        setTodayRecord(context, 0);
        setTodayRecordBackUp(context, 0);
        setLevel(context, 0);
        setRepeat(context, 0);
        setFinishDiff(context, 0);
        setRc(context, 0);
        setFirstFinish(context, true);
    }

    /**
     * Skips ensurePrefs, so it needs another method of this class to have run first; otherwise
     * prefs is still null.
     */
    public static Map<String, ?> getAll() {
        return prefs.getAll();
    }

    /**
     * Only the keys listed below are copied; other entries in data are ignored and listed keys
     * absent from data keep their current values. A value of the wrong type throws
     * ClassCastException before commit, so nothing is written. It returns true once commit has
     * run, whatever commit reports.
     */
    public static boolean restoreAll(Context context, Map<String, ?> data) {
        if (data == null) {
            return false;
        }
        ensurePrefs(context);
        SharedPreferences.Editor editor = prefs.edit();
        if (data.containsKey("Record")) {
            editor.putInt("Record", (Integer) data.get("Record"));
        }
        if (data.containsKey("RecordBackUp")) {
            editor.putInt("RecordBackUp", (Integer) data.get("RecordBackUp"));
        }
        if (data.containsKey("TodayRecord")) {
            editor.putInt("TodayRecord", (Integer) data.get("TodayRecord"));
        }
        if (data.containsKey("TodayRecordBackUp")) {
            editor.putInt("TodayRecordBackUp", (Integer) data.get("TodayRecordBackUp"));
        }

        if (data.containsKey("level")) {
            editor.putInt("level", (Integer) data.get("level"));
        }

        // repeat is always reset to 0, whatever data holds.
        editor.putInt("repeat", 0);

        if (data.containsKey("FinishDiff")) {
            editor.putInt("FinishDiff", (Integer) data.get("FinishDiff"));
        }
        if (data.containsKey("RC")) {
            editor.putInt("RC", (Integer) data.get("RC"));
        }
        if (data.containsKey("firstFinish")) {
            editor.putBoolean("firstFinish", (Boolean) data.get("firstFinish"));
        }
        if (data.containsKey("DataVersion")) {
            editor.putInt("DataVersion", (Integer) data.get("DataVersion"));
        }
        if (data.containsKey(" FirstSlide")) {
            editor.putBoolean(" FirstSlide", (Boolean) data.get(" FirstSlide"));
        }
        if (data.containsKey("FCL")) {
            editor.putBoolean("FCL", (Boolean) data.get("FCL"));
        }
        if (data.containsKey("ClearData")) {
            editor.putBoolean("ClearData", (Boolean) data.get("ClearData"));
        }
        if (data.containsKey("dropbox_last_backup_time")) {
            // Timestamps are read back as Long, matching how they are stored with putLong, so a
            // map from getAll round-trips here.
            editor.putLong("dropbox_last_backup_time", (Long) data.get("dropbox_last_backup_time"));
        }
        if (data.containsKey("FirstDropbox")) {
            editor.putBoolean("FirstDropbox", (Boolean) data.get("FirstDropbox"));
        }
        if (data.containsKey("setting_touched")) {
            editor.putBoolean("setting_touched", (Boolean) data.get("setting_touched"));
        }
        if (data.containsKey("dropbox_used")) {
            editor.putBoolean("dropbox_used", (Boolean) data.get("dropbox_used"));
        }

        if (data.containsKey("WST")) {
            editor.putLong("WST", (Long) data.get("WST"));
        }
        if (data.containsKey("WET")) {
            editor.putLong("WET", (Long) data.get("WET"));
        }
        if (data.containsKey("GoogleAccount")) {
            editor.putString("GoogleAccount", (String) data.get("GoogleAccount"));
        }
        if (data.containsKey("googlefit_sync_time")) {
            editor.putLong("googlefit_sync_time", (Long) data.get("googlefit_sync_time"));
        }
        if (data.containsKey("FirstGoogleFit")) {
            editor.putBoolean("FirstGoogleFit", (Boolean) data.get("FirstGoogleFit"));
        }
        if (data.containsKey("google_fit_touched")) {
            editor.putBoolean("google_fit_touched", (Boolean) data.get("google_fit_touched"));
        }
        if (data.containsKey("sync_google_fit")) {
            editor.putBoolean("sync_google_fit", (Boolean) data.get("sync_google_fit"));
        }
        editor.commit();
        return true;
    }

    public static void setDropboxBackupTime(Context context, long time) {
        ensurePrefs(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("dropbox_last_backup_time", time);
        editor.commit();
    }

    public static long getDropboxBackupTime(Context context) {
        ensurePrefs(context);
        return prefs.getLong("dropbox_last_backup_time", 0);
    }

    public static void setDropboxRestoreTime(Context context, long time) {
        ensurePrefs(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("dropbox_last_restore_time", time);
        editor.commit();
    }

    public static long getDropboxRestoreTime(Context context) {
        ensurePrefs(context);
        return prefs.getLong("dropbox_last_restore_time", 0);
    }

    public static void markDropboxUsed(Context context) {
        ensurePrefs(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("dropbox_used", true);
        editor.commit();
    }

    public static void markSettingTouched(Context context) {
        ensurePrefs(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("setting_touched", true);
        editor.commit();
    }

    public static boolean hasDropbox(Context context) {
        ensurePrefs(context);
        // Defaults to true when the key is absent.
        return prefs.getBoolean("have_dropbox", true);
    }

    public static void setDataVersion(Context context, int version) {
        ensurePrefs(context);
        prefs.edit().putInt("DataVersion", version).commit();
    }

    public static int getDataVersion(Context context) {
        ensurePrefs(context);
        return prefs.getInt("DataVersion", 0);
    }

    public static void setClearData(Context context, boolean clearData) {
        ensurePrefs(context);
        prefs.edit().putBoolean("ClearData", clearData).commit();
    }

    public static boolean isClearData(Context context) {
        ensurePrefs(context);
        return prefs.getBoolean("ClearData", false);
    }

    public static long getWorkoutStartTime(Context context) {
        ensurePrefs(context);
        // With no stored value, the default is the current time at each call, so it differs from
        // call to call.
        return prefs.getLong("WST", Calendar.getInstance().getTimeInMillis());
    }

    public static void setWorkoutStartTime(Context context, long time) {
        ensurePrefs(context);
        prefs.edit().putLong("WST", time).commit();
    }

    public static long getWorkoutEndTime(Context context) {
        ensurePrefs(context);
        return prefs.getLong("WET", Calendar.getInstance().getTimeInMillis());
    }

    public static void setWorkoutEndTime(Context context, long time) {
        ensurePrefs(context);
        prefs.edit().putLong("WET", time).commit();
    }

    public static void setGoogleAccount(Context context, String account) {
        ensurePrefs(context);
        prefs.edit().putString("GoogleAccount", account).commit();
    }

    public static long getGoogleFitSyncTime(Context context) {
        ensurePrefs(context);
        return prefs.getLong("googlefit_sync_time", 0);
    }

    public static void setGoogleFitSyncTime(Context context, long time) {
        ensurePrefs(context);
        prefs.edit().putLong("googlefit_sync_time", time).commit();
    }

    public static boolean isGoogleFitTouched(Context context) {
        ensurePrefs(context);
        return prefs.getBoolean("google_fit_touched", false);
    }

    public static void markGoogleFitTouched(Context context) {
        ensurePrefs(context);
        prefs.edit().putBoolean("google_fit_touched", true).commit();
    }

    public static boolean isSyncGoogleFit(Context context) {
        ensurePrefs(context);
        return prefs.getBoolean("sync_google_fit", false);
    }

    public static void setSyncGoogleFit(Context context, boolean syncGoogleFit) {
        ensurePrefs(context);
        prefs.edit().putBoolean("sync_google_fit", syncGoogleFit).commit();
    }

    public static void putLongPref(Context context, String key, long value) {
        ensurePrefs(context);
        // apply updates the in-memory value at once and writes to disk in the background, unlike
        // the commit used by the named setters.
        prefs.edit().putLong(key, value).apply();
    }

    public static long getLongPref(Context context, String key, long defValue) {
        ensurePrefs(context);
        return prefs.getLong(key, defValue);
    }

    public static void putBoolPref(Context context, String key, boolean value) {
        ensurePrefs(context);
        prefs.edit().putBoolean(key, value).apply();
    }

    public static boolean getBoolPref(Context context, String key, boolean defValue) {
        ensurePrefs(context);
        return prefs.getBoolean(key, defValue);
    }

    public static void setSplashAdShowTime(Context context, long time) {
        putLongPref(context, "last_splash_ad_show_time", time);
    }

    public static long getSplashAdShowTime(Context context) {
        return getLongPref(context, "last_splash_ad_show_time", 0);
    }

    public static void setNewUser(Context context, boolean newUser) {
        putBoolPref(context, "new_user", newUser);
    }

    public static boolean isNewUser(Context context) {
        // Defaults to true until setNewUser stores false.
        return getBoolPref(context, "new_user", true);
    }
}
