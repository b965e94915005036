/*
 * Stores workout records, alarm settings and a table of timed backup sessions in one SQLite file,
 * reached through the single getInstance object. The open helper and the connection are static.
 * ensureOpen creates them on first use, and every later call reuses them; close drops the
 * connection so the next call reopens the file. Each query method opens if needed, runs one
 * statement, reads and closes its cursor, and returns plain objects or counts. checkDatabase tries
 * the open path and sorts any failure into recoverable or fatal.
 */
package com.seltavio.pushups;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.seltavio.common.Analytics;
import com.seltavio.pushups.backup.BackupRecord;
import com.seltavio.pushups.util.PreferenceStore;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class RecordDatabase {

	/**
	 * Built with the context of the first call and never reset, so contexts passed later are not
	 * used for it.
	 */
	private static DatabaseOpenHelper helper;

	/**
	 * Null until ensureOpen runs, and null again after close.
	 */
	private static SQLiteDatabase database;
	/**
	 * Result of checkDatabase: NORMAL opened fine, RECOVERABLE failed to open, FATAL_ERROR failed
	 * with a file-level SQLite error.
	 */
	public enum DbStatus {
		NORMAL, RECOVERABLE, FATAL_ERROR,
	}

	private RecordDatabase() {
	}

	public static RecordDatabase getInstance() {
		return SingletonHolder.instance;
	}

	/**
	 * An inner class, so it is created from an instance method, as ensureOpen is.
	 */
	private class DatabaseOpenHelper extends SQLiteOpenHelper {
		private Context context;

		DatabaseOpenHelper(Context context) {
			// SQLiteOpenHelper calls onCreate for a new file and onUpgrade when the stored version
			// is below DB_VERSION.
			super(context, DB_NAME, null, DB_VERSION);
			this.context = context;
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// The which column holds WorkoutType.getValue(), and the read methods turn it back
			// with WorkoutType.fromValue.
			String sql = "CREATE TABLE PushUpsRecord ("
					+ "_id INTEGER PRIMARY KEY,"
					+ "year INTEGER,"
					+ "month INTEGER,"
					+ "day INTEGER,"
					+ "target INTEGER,"
					+ "level INTEGER,"
					+ "num INTEGER,"
					+ "which INTEGER" + ");";
			db.execSQL(sql);

			// Same columns as PushUpsRecord; insertBackupRecord gives them other meanings.
			sql = "CREATE TABLE PushUpsRecordBackup ("
					+ "_id INTEGER PRIMARY KEY,"
					+ "year INTEGER,"
					+ "month INTEGER,"
					+ "day INTEGER,"
					+ "target INTEGER,"
					+ "level INTEGER,"
					+ "num INTEGER,"
					+ "which INTEGER" + ");";
			db.execSQL(sql);

			db.execSQL("create table alarm_settings (_id integer primary key autoincrement,turn_on integer not null,time_hours integer not null,time_minutes integer not null,ringtone_path text not null,vibrate integer not null,advanced integer not null);");
			// count is unique and starts with a single row holding 0.
			db.execSQL("create table my_count (_id integer primary key autoincrement,count integer unique not null);");
			ContentValues initialValues = new ContentValues();
			initialValues.put("count", 0);
			db.insert("my_count", null, initialValues);

			// A creation that follows a data clear only resets the clear flag and keeps the stored
			// data version; any other creation sets the data version to 0.
			if (PreferenceStore.isClearData(context)) {
				PreferenceStore.setClearData(context, false);
			} else {
				PreferenceStore.setDataVersion(context, 0);
			}
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Only the step from 1 to 2 is handled, by adding alarm_settings; any other pair of
			// versions changes nothing.
			if (oldVersion == 1 && newVersion == 2) {
				db.execSQL("create table alarm_settings (_id integer primary key autoincrement,turn_on integer not null,time_hours integer not null,time_minutes integer not null,ringtone_path text not null,vibrate integer not null,advanced integer not null);");
			}
		}
	}

	/**
	 * Any failure to open gives RECOVERABLE. A message naming one of the SQLite file-level errors
	 * below raises it to FATAL_ERROR; from Android 11 on, the failure to open wraps SQLite's own
	 * error, so the cause's message is read when there is one. A null message stays RECOVERABLE.
	 */
	public DbStatus checkDatabase(Context context) {
		DbStatus status = DbStatus.NORMAL;
		try {
			// Opening runs onCreate or onUpgrade when needed, so a schema failure also lands in
			// the catch.
			ensureOpen(context);
			closeDatabase();
		} catch (Throwable e) {
			e.printStackTrace();
			status = DbStatus.RECOVERABLE;
			Analytics.sendEvent(context, "Exception", "SQLiteException",
					e.getLocalizedMessage(), 0L);

			// Example: a cause saying "file is encrypted or is not a database" gives FATAL_ERROR,
			// while a message without any of these phrases stays RECOVERABLE.
			String errorString = e.getCause() != null ? e.getCause().getMessage() : e.getMessage();
			if (errorString != null
					&& (errorString.contains("unsupported file format")
							|| errorString
									.contains("database disk image is malformed")
							|| errorString
									.contains("file is encrypted or is not a database")
							|| errorString
									.contains("unable to open database file") || errorString
							.contains("Could not open database"))) {
				status = DbStatus.FATAL_ERROR;
			}
		}
		return status;
	}

	/**
	 * getWritableDatabase can throw. The helper is kept even then, so a later call retries only
	 * the open.
	 */
	private void ensureOpen(Context context) {
		if (null == helper) {
			helper = new DatabaseOpenHelper(context);
		}
		if (null == database) {
			database = helper.getWritableDatabase();
		}
	}

	private void closeDatabase() {
		
	}

	/**
	 * Closes the shared connection, so that the next call opens the database file afresh, as after
	 * a restore has replaced it.
	 */
	public void close() {
		// The helper is kept, so reopening reuses it and the context it was built with.
		if (database != null) {
			database.close();
			database = null;
		}
	}

	/**
	 * Returns the new row id, or -1 when SQLite rejects the insert. The record's type must be set,
	 * since its value is read.
	 */
	public long insertRecord(Context context, WorkoutRecord record) {
		ContentValues initialValues = new ContentValues();
		initialValues.put("year", record.getYear());
		initialValues.put("month", record.getMonth());
		initialValues.put("day", record.getDay());
		initialValues.put("target", record.getTarget());
		initialValues.put("level", record.getLevel());
		initialValues.put("num", record.getNum());
		initialValues.put("which", record.getType().getValue());

		ensureOpen(context);
		long id = database.insert("PushUpsRecord", "_id",
				initialValues);
		closeDatabase();
		return id;
	}

	/**
	 * Returns false when the table had no rows, because only a positive deleted count gives true.
	 */
	public boolean clearRecords(Context context) {
		ensureOpen(context);
		int result = database.delete("PushUpsRecord", null, null);
		closeDatabase();
		return result > 0;
	}

	/**
	 * True when at least one record of that type exists.
	 */
	public boolean hasRecordOfType(Context context, WorkoutType type) {
		return getLatestRecord(context, type) != null;
	}

	/**
	 * year and month are ints, so the concatenated where clause holds only numbers. No order is
	 * requested, and a month with no rows gives an empty list, never null.
	 */
	public List<WorkoutRecord> getRecords(Context context, int year, int month) {
		List<WorkoutRecord> records = new ArrayList<WorkoutRecord>();
		ensureOpen(context);

		Cursor cursor = database.query("PushUpsRecord",
				new String[] { "_id", "year",
						"month", "day",
						"target", "level",
						"num", "which" },
				"year=" + year + " AND "
						+ "month=" + month, null, null,
				null, null, null);

		if (cursor != null) {
			while (cursor.moveToNext()) {
				WorkoutRecord record = new WorkoutRecord();
				record.setId(cursor.getInt(0));
				record.setYear(cursor.getInt(1));
				record.setMonth(cursor.getInt(2));
				record.setDay(cursor.getInt(3));
				record.setTarget(cursor.getInt(4));
				record.setLevel(cursor.getInt(5));
				record.setNum(cursor.getInt(6));
				record.setType(WorkoutType.fromValue(cursor.getInt(7)));
				records.add(record);
			}
			cursor.close();
		}
		closeDatabase();
		return records;
	}

	/**
	 * No ORDER BY is given, so the result is the last row the query returns for that type, or null
	 * when there is none.
	 */
	public WorkoutRecord getLatestRecord(Context context, WorkoutType type) {
		WorkoutRecord record = null;
		ensureOpen(context);

		Cursor cursor = database.query("PushUpsRecord", new String[] {
				"_id", "year",
				"month", "day",
				"target", "level",
				"num", "which" },
				"which=" + type.getValue(), null, null, null,
				null, null);

		if (cursor != null) {
			if (cursor.moveToLast()) {
				record = new WorkoutRecord();
				record.setId(cursor.getInt(0));
				record.setYear(cursor.getInt(1));
				record.setMonth(cursor.getInt(2));
				record.setDay(cursor.getInt(3));
				record.setTarget(cursor.getInt(4));
				record.setLevel(cursor.getInt(5));
				record.setNum(cursor.getInt(6));
				record.setType(WorkoutType.fromValue(cursor.getInt(7)));
			}
			cursor.close();
		}
		closeDatabase();
		return record;
	}

	/**
	 * True when a row with that id was changed; only num is written.
	 */
	public boolean updateRecordCount(Context context, long id, int num) {
		ContentValues args = new ContentValues();
		args.put("num", num);
		ensureOpen(context);
		int row = database.update("PushUpsRecord", args,
				"_id=" + id, null);
		closeDatabase();
		return row > 0;
	}

	/**
	 * The advanced column holds the days. An empty table returns the defaults of a new
	 * TrainingRecord, and only the first row is read.
	 */
	public TrainingRecord getAlarmSettings(Context context) {
		TrainingRecord settings = new TrainingRecord();
		ensureOpen(context);
		// A distinct query over all columns; _id is unique, so no rows are merged.
		Cursor cursor = database.query(true, "alarm_settings",
				new String[] { "_id", "turn_on",
						"time_hours", "time_minutes",
						"ringtone_path", "vibrate",
						"advanced" }, null, null, null, null, null, null);
		if (cursor.moveToFirst()) {
			settings.setId(cursor.getLong(0));
			settings.setTurnOn(cursor.getInt(1));
			settings.setHours(cursor.getInt(2));
			settings.setMinutes(cursor.getInt(3));
			settings.setRingtonePath(cursor.getString(4));
			settings.setVibrate(cursor.getInt(5));
			settings.setDays(cursor.getInt(6));
		}
		cursor.close();
		closeDatabase();
		return settings;
	}

	/**
	 * Every field is written on both paths, insert and update.
	 */
	public void saveAlarmSettings(Context context, TrainingRecord settings) {
		ContentValues values = new ContentValues();
		values.put("turn_on", settings.getTurnOn());
		values.put("time_hours", settings.getHours());
		values.put("time_minutes", settings.getMinutes());
		values.put("ringtone_path", settings.getRingtonePath());
		values.put("vibrate", settings.getVibrate());
		values.put("advanced", settings.getDays());
		ensureOpen(context);
		// A null id means the settings were never stored. The new row id is written back so the
		// next save updates that row.
		if (settings.getId() == null) {
			settings.setId(database
					.insert("alarm_settings", null, values));
		} else {
			database.update("alarm_settings", values, "_id"
					+ " = " + settings.getId(), null);
		}
		closeDatabase();
	}

	/**
	 * The subquery picks the smallest _id, so an empty table gives null.
	 */
	public WorkoutRecord getFirstRecord(Context context) {
		WorkoutRecord record = null;
		ensureOpen(context);

		Cursor cursor = database.query("PushUpsRecord", new String[] {
				"_id", "year",
				"month", "day",
				"target", "level",
				"num", "which" },
				"_id=(SELECT MIN(_id)" + " FROM PushUpsRecord)", null,
				null, null, null, null);

		if (cursor != null) {
			if (cursor.moveToFirst()) {
				record = new WorkoutRecord();
				record.setId(cursor.getInt(0));
				record.setYear(cursor.getInt(1));
				record.setMonth(cursor.getInt(2));
				record.setDay(cursor.getInt(3));
				record.setTarget(cursor.getInt(4));
				record.setLevel(cursor.getInt(5));
				record.setNum(cursor.getInt(6));
				record.setType(WorkoutType.fromValue(cursor.getInt(7)));
			}
			cursor.close();
		}
		closeDatabase();
		return record;
	}
    
	public int getTotalCount(Context context) {
		int total = 0;
		ensureOpen(context);
		// Adds num over every row, whatever its type or date.
		Cursor cursor = database.rawQuery("SELECT SUM(num) FROM PushUpsRecord", null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				total = cursor.getInt(0);
			}
			cursor.close();
		}
		closeDatabase();
		return total;
	}

	/**
	 * The same sum, limited to one calendar day.
	 */
	public int getCountForDate(Context context, int year, int month, int day) {
		int total = 0;
		ensureOpen(context);
		Cursor cursor = database.rawQuery("SELECT SUM(num) FROM PushUpsRecord WHERE "
				+ "year=" + year + " AND "
				+ "month=" + month + " AND "
				+ "day=" + day, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				total = cursor.getInt(0);
			}
			cursor.close();
		}
		closeDatabase();
		return total;
	}

	// The backup table reuses the record columns: year/month hold the start
	// time, day/target the end time, each as a year and an encoded date.
	public boolean insertBackupRecord(Context context, BackupRecord record) {
		Log.e("DB", "Insert workout:" + record.toString());
		// Example: a start at 9:30:15 on day 14 of MONTH 2 stores the year in year and 10262415 in
		// month. The end goes into day and target the same way, and level and which stay unset.
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(record.getStartTime());
		ContentValues initialValues = new ContentValues();
		initialValues.put("year", c.get(Calendar.YEAR));
		initialValues.put("month", encodeDate(c));
		c.setTimeInMillis(record.getEndTime());
		initialValues.put("day", c.get(Calendar.YEAR));
		initialValues.put("target", encodeDate(c));
		initialValues.put("num", record.getCount());
		
		ensureOpen(context);
		long id = database.insert("PushUpsRecordBackup", null, initialValues);
		closeDatabase();
		// insert returns -1 on failure, so true means a row was written.
		return id > 0;
	}

	/**
	 * Returns null when the table is empty, but an empty list when rows exist and all of them
	 * start before minTime. One Calendar is reused, and each row overwrites its year and, through
	 * decodeDate, every finer field down to milliseconds, so nothing carries over from the row
	 * before.
	 */
	public List<BackupRecord> getBackupRecords(Context context, long minTime) {
		List<BackupRecord> result = null;
		ensureOpen(context);
		Cursor cursor = database.query("PushUpsRecordBackup",
				new String[] { "year", "month",
						"day", "target",
						"num" }, null, null, null, null, null);
		if (cursor != null) {
			if (cursor.getCount() > 0) {
				result = new ArrayList<BackupRecord>();
				Calendar c = Calendar.getInstance();
				while (cursor.moveToNext()) {
					c.set(Calendar.YEAR, cursor.getInt(0));
					decodeDate(c, cursor.getInt(1));
					// minTime is compared with the start time only.
					if (c.getTimeInMillis() < minTime) {
						continue;
					}
					BackupRecord record = new BackupRecord();
					record.setStartTime(c.getTimeInMillis());
					c.set(Calendar.YEAR, cursor.getInt(2));
					decodeDate(c, cursor.getInt(3));
					record.setEndTime(c.getTimeInMillis());
					record.setCount(cursor.getInt(4));
					result.add(record);
				}
			}
			cursor.close();
		}
		closeDatabase();
		return result;
	}

	/**
	 * Packs the fields below the year into one int: seconds in bits 0 to 5, minutes in bits 6 to
	 * 11, hour in bits 12 to 16, day of month in bits 17 to 21 and the zero-based month in bits 22
	 * to 25. Milliseconds are not kept. Example: 9:30:15 on day 14 of MONTH 2 gives 15 + 1920 +
	 * 36864 + 1835008 + 8388608 = 10262415.
	 */
	private int encodeDate(Calendar c) {
		int date = 0;
		date |= c.get(Calendar.SECOND); // 6
		date |= c.get(Calendar.MINUTE) << 6; // 6
		date |= c.get(Calendar.HOUR_OF_DAY) << 12; // 5
		date |= c.get(Calendar.DAY_OF_MONTH) << 17; // 5
		date |= c.get(Calendar.MONTH) << 22; // 4
		return date;
	}

	/**
	 * Reverses encodeDate with the same masks and shifts and sets milliseconds to 0, so a round
	 * trip drops milliseconds. Both sides read and write the Calendar in its default time zone.
	 */
	private void decodeDate(Calendar c, int date) {
		c.set(Calendar.MILLISECOND, 0);
		c.set(Calendar.SECOND, date & 0x3f);
		c.set(Calendar.MINUTE, (date & 0xfc0) >> 6);
		c.set(Calendar.HOUR_OF_DAY, (date & 0x1f000) >> 12);
		c.set(Calendar.DAY_OF_MONTH, (date & 0x3e0000) >> 17);
		c.set(Calendar.MONTH, (date & 0x3c00000) >> 22);
	}

	private static final String DB_NAME = "PushUps_Mos.db";
	/**
	 * Raising this calls onUpgrade with the old value, and only the step from 1 to 2 is handled
	 * there.
	 */
	private static final int DB_VERSION = 2;

	/**
	 * The holder class is loaded on the first getInstance, so the single instance is created
	 * lazily and only once.
	 */
	private static class SingletonHolder {
		private static RecordDatabase instance = new RecordDatabase();
	}

}
