/*
 * Shows five reminder rows in a list: alarm on, days, time, ringtone and vibrate. onCreate loads a
 * TrainingRecord from RecordDatabase, fills missing defaults and builds the list. The rows are
 * then edited through dialogs, the system ringtone picker, direct toggles or, where notification
 * channels are supported, the system channel settings. On API 26 and up, onResume copies the
 * channel's state back into the record. onPause writes the record and schedules the alarm when it
 * is on. Back and Up both leave for OptionsActivity.
 */
package com.seltavio.pushups;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.seltavio.common.Analytics;
import com.seltavio.pushups.alarm.AlarmScheduler;
import com.seltavio.pushups.util.NotificationChannelHelper;

import java.util.Calendar;

/**
 * Edits the alarm settings held in a TrainingRecord: turnOn is alarm on (1) or off, and the
 * ringtone path is a URI ("#" means none chosen, "" means silent). Changes are stored in onPause.
 */
public class ReminderSettingsActivity extends AppCompatLanguageActivity {

    /**
     * The single mutable record read by the adapter, the dialogs and saveSettings; it stays null
     * in fallback mode.
     */
    private TrainingRecord settings;
    private ListView listView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFormat(PixelFormat.RGBA_8888);

        setContentView(R.layout.reminder);
        // When fallbackMode is set, settings stays null, and onResume and onPause skip their work.
        if (fallbackMode) {
            return;
        }
        // Loading and defaults must come before setupList, because the adapter reads settings as
        // soon as rows are drawn.
        settings = loadSettings();
        initSettings();
        getSupportActionBar().setTitle(R.string.page02alarm);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setupList();


    }

    @Override
    protected void onResume() {
        super.onResume();
        if (fallbackMode) {
            return;
        }
        // Runs on every resume, so changes made in the system channel settings screen appear when
        // the user comes back.
        syncChannelState();
    }

    private void syncChannelState() {
        // Below API 26 there are no channels, so the record itself stays the source of truth.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            return;
        NotificationChannel channel = NotificationChannelHelper.getInstance().getChannel(this, "com.seltavio.pushups.CHANNEL_ID_PUSHUP");
        // An existing channel overrides the record: vibrate and turnOn come from the channel, and
        // a channel with no sound stores "" (silent). A missing channel is created, and the record
        // is left as loaded for this resume.
        if(channel != null) {
            settings.setVibrate(channel.shouldVibrate() ? 1 : 0);
            settings.setTurnOn(channel.getImportance() != NotificationManager.IMPORTANCE_NONE ? 1 : 0);
            setRingtone(channel.getSound());
            refreshList();
        } else {
            NotificationChannelHelper.getInstance().createChannel(this, getString(R.string.app_name), "com.seltavio.pushups.CHANNEL_ID_PUSHUP");
        }
    }

    private void initSettings() {
        // "#" is replaced by the default notification tone. If getDefaultUri returns null, it
        // stays "#", and saveSettings then refuses to save while the alarm is on.
        if (settings.getRingtonePath().equals("#")) {
            setDefaultRingtone();
        }
        // An unset time takes the current clock time; opening at 07:05 stores hours 7 and minutes
        // 5.
        if (settings.getHours() == TrainingRecord.NONE) {
            Calendar rightNow = Calendar.getInstance();
            int hour = rightNow.get(Calendar.HOUR_OF_DAY);
            int minute = rightNow.get(Calendar.MINUTE);
            settings.setHours(hour);
            settings.setMinutes(minute);
        }
    }

    private void setupList() {
        listView = (ListView) findViewById(R.id.listView1);
        SettingsAdapter adapter = new SettingsAdapter(this);
        // Five rows: 0 alarm on, 1 days, 2 time, 3 ringtone, 4 vibrate.
        adapter.setCount(5);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                // Where channels are supported, rows 0, 3 and 4 open the system channel settings
                // instead of editing the record, and syncChannelState brings the result back. Rows
                // 1 and 2 always use dialogs. isEnabled makes rows 1 to 4 clickable only while the
                // alarm is on.
                switch (position) {
                    case 0:
                        if(NotificationChannelHelper.getInstance().isSupported()) {
                            NotificationChannelHelper.getInstance().openChannelSettings(ReminderSettingsActivity.this, "com.seltavio.pushups.CHANNEL_ID_PUSHUP");
                        } else {
                            toggleAlarm();
                            refreshList();
                        }
                        break;
                    case 4:
                        if(NotificationChannelHelper.getInstance().isSupported()) {
                            NotificationChannelHelper.getInstance().openChannelSettings(ReminderSettingsActivity.this, "com.seltavio.pushups.CHANNEL_ID_PUSHUP");
                        } else {
                            toggleVibrate();
                            refreshList();
                        }
                        break;
                    case 1:
                        showDaysDialog();
                        break;
                    case 2:
                        showTimeDialog();
                        break;
                    case 3:
                        if(NotificationChannelHelper.getInstance().isSupported()) {
                            NotificationChannelHelper.getInstance().openChannelSettings(ReminderSettingsActivity.this, "com.seltavio.pushups.CHANNEL_ID_PUSHUP");
                        } else
                            pickRingtone();
                        break;
                }
            }
        });
    }

    protected void toggleVibrate() {
        // 1 becomes 0, and any other value becomes 1.
        int vibrate = settings.getVibrate();
        vibrate = vibrate == 1 ? 0 : 1;
        settings.setVibrate(vibrate);
    }

    protected void refreshList() {
        // notifyDataSetChanged makes the list call getView again, so every row redraws from the
        // current settings.
        SettingsAdapter adapter = (SettingsAdapter) listView.getAdapter();
        adapter.notifyDataSetChanged();
    }

    protected void toggleAlarm() {
        // Same flip as toggleVibrate: 1 becomes 0, and anything else becomes 1.
        int turnOn = settings.getTurnOn();
        turnOn = turnOn == 1 ? 0 : 1;
        settings.setTurnOn(turnOn);
    }

    private void setDefaultRingtone() {
        Uri defaultRingtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // The path is left unchanged when the system has no default notification tone.
        if (defaultRingtoneUri != null) {
            String url = defaultRingtoneUri.toString();
            settings.setRingtonePath(url);
        }
    }

    private TrainingRecord loadSettings() {
        RecordDatabase rdb = RecordDatabase.getInstance();
        return rdb.getAlarmSettings(this);
    }

    private void showDaysDialog() {

        // The picker opens on the stored day count; the chosen number is stored and the list
        // redrawn.
        NumberPickerDialog.OnNumberSetListener l = new NumberPickerDialog.OnNumberSetListener() {
            @Override
            public void onNumberSet(int number) {
                settings.setDays(number);
                refreshList();
            }
        };
        NumberPickerDialog dlg = new NumberPickerDialog(this, l, settings.getDays());
        dlg.show();
    }

    private void saveSettings() {
        // With the alarm on and no ringtone chosen ("#"), nothing is stored and no alarm is
        // scheduled; only the toast is shown.
        if(settings.getTurnOn() == 1 && "#".equals(settings.getRingtonePath()))
        {
            Toast.makeText(this, R.string.plz_choose_a_ringtone, Toast.LENGTH_LONG).show();
        } else {
            RecordDatabase rdb = RecordDatabase.getInstance();
            // The record is saved whether the alarm is on or off, but an alarm is scheduled here
            // only when it is on.
            rdb.saveAlarmSettings(this, settings);
            if (settings.getTurnOn() == 1) {
                AlarmScheduler scheduler = AlarmScheduler.getInstance();
                // The confirmation shows only when setAlarm returns true and the activity is
                // finishing, so an ordinary pause does not show it.
                if (scheduler.setAlarm(this) && isFinishing()) {
                    Toast toast = Toast.makeText(this, R.string.alarm_set, Toast.LENGTH_LONG);
                    toast.show();
                }
            }
        }
    }

    private void exitToOptions() {
        // The screen finishes before OptionsActivity starts, so it does not stay on the back
        // stack.
        finish();
        Intent i = new Intent(this, OptionsActivity.class);
        startActivity(i);
    }

    @Override
    protected void onActivityResult(int requestCode,
                                    int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only RESULT_OK is handled, and requestCode is not checked. A null picked URI is stored
        // as "" (silent) through setRingtone.
        if (resultCode == Activity.RESULT_OK) {
            Uri uri = data
                    .getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
            setRingtone(uri);
            refreshList();
        }
    }

    private void setRingtone(Uri uri) {
        String url;
        // null becomes "", the value getRingtoneTitle shows as "Silent".
        if (uri != null) {
            url = uri.toString();
            settings.setRingtonePath(url);
        } else {
            settings.setRingtonePath("");
        }
    }

    /**
     * Draws the five rows straight from settings. The row count is set by setCount, getItem
     * returns null and the item id is the position.
     */
    private class SettingsAdapter extends BaseAdapter {

        private Context context;
        private int count;

        public SettingsAdapter(Context context) {
            this.context = context;
        }

        public void setCount(int count) {
            this.count = count;
        }

        @Override
        public int getCount() {
            return count;
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A recycled view brings its ViewHolder in its tag. getViewTypeCount and
            // getItemViewType make sure a recycled view always has the layout its position needs.
            if (convertView == null) {
                holder = new ViewHolder();
                // Type 0 uses the subtitle layout without a checkbox, so holder.checkBox stays
                // null. Positions 1 to 3 use it, and none of them touch checkBox.
                if (getItemViewType(position) == 0) {
                    convertView = LayoutInflater.from(context).inflate(R.layout.list_item_subtitle, null);
                    TextView titleText = (TextView) convertView.findViewById(R.id.title_text);
                    TextView detailText = (TextView) convertView.findViewById(R.id.detail_text);
                    ImageView itemImage = (ImageView) convertView.findViewById(R.id.list_item_image);
                    itemImage.setVisibility(View.GONE);
                    ImageView newFeatureImage = (ImageView) convertView.findViewById(R.id.new_feature);
                    newFeatureImage.setVisibility(View.GONE);
                    holder.titleText = titleText;
                    holder.detailText = detailText;
                } else if (getItemViewType(position) == 1) {
                    convertView = LayoutInflater.from(context).inflate(R.layout.list_item_checkbox, null);
                    TextView titleText = (TextView) convertView.findViewById(R.id.list_item_title);
                    TextView detailText = (TextView) convertView.findViewById(R.id.list_item_subtitle);
                    ImageView itemImage = (ImageView) convertView.findViewById(R.id.list_item_image);
                    itemImage.setVisibility(View.GONE);
                    ImageView newFeatureImage = (ImageView) convertView.findViewById(R.id.new_feature);
                    newFeatureImage.setVisibility(View.GONE);
                    CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.list_item_checkbox);
                    holder.titleText = titleText;
                    holder.detailText = detailText;
                    holder.checkBox = checkBox;
                }
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // The text for each row is chosen by position. Rows 1 to 4 are greyed with
            // disabled_text while turnOn is not 1.
            switch (position) {
                case 0:
                    holder.titleText.setText(getString(R.string.turn_alarm_on));
                    holder.detailText.setText(getString(R.string.turn_alarm_on_tip));
                    holder.checkBox.setChecked(settings.getTurnOn() == 1);
                    break;
                case 4:
                    holder.titleText.setText(context.getString(R.string.vibrate));
                    // The vibrate and days rows hide their subtitle, and the time and ringtone
                    // rows set it back to VISIBLE, because recycled views carry over visibility
                    // from other rows of the same type.
                    holder.detailText.setVisibility(View.GONE);
                    holder.checkBox.setChecked(settings.getVibrate() == 1);
                    if(settings.getTurnOn() == 1) {
                        holder.titleText.setTextColor(context.getResources().getColor(
                                R.color.title_text));
                        holder.detailText.setTextColor(context.getResources().getColor(
                                R.color.subtitle_text));
                    } else {
                        holder.titleText.setTextColor(context.getResources().getColor(R.color.disabled_text));
                        holder.detailText.setTextColor(context.getResources().getColor(R.color.disabled_text));
                    }
                    break;
                case 1:
                    // The days_advanced format string gets the stored day count.
                    String days = String.format(getString(R.string.days_advanced),
                            settings.getDays());
                    holder.titleText.setText(days);
                    holder.detailText.setVisibility(View.GONE);
                    if(settings.getTurnOn() == 1) {
                        holder.titleText.setTextColor(context.getResources().getColor(
                                R.color.title_text));
                        holder.detailText.setTextColor(context.getResources().getColor(
                                R.color.subtitle_text));
                    } else {
                        holder.titleText.setTextColor(context.getResources().getColor(R.color.disabled_text));
                        holder.detailText.setTextColor(context.getResources().getColor(R.color.disabled_text));
                    }
                    break;
                case 2:
                    holder.titleText.setText(context.getString(R.string.time));
                    // The time shows as zero-padded 24-hour text from the stored hours and
                    // minutes.
                    holder.detailText.setText(formatTime(settings.getHours(),
                            settings.getMinutes()));
                    holder.detailText.setVisibility(View.VISIBLE);
                    if(settings.getTurnOn() == 1) {
                        holder.titleText.setTextColor(context.getResources().getColor(
                                R.color.title_text));
                        holder.detailText.setTextColor(context.getResources().getColor(
                                R.color.subtitle_text));
                    } else {
                        holder.titleText.setTextColor(context.getResources().getColor(R.color.disabled_text));
                        holder.detailText.setTextColor(context.getResources().getColor(R.color.disabled_text));
                    }
                    break;
                case 3:
                    holder.titleText.setText(context.getString(R.string.ringtone));
                    // The ringtone row shows the title resolved by getRingtoneTitle, not the
                    // stored URI.
                    holder.detailText.setText(getRingtoneTitle());
                    holder.detailText.setVisibility(View.VISIBLE);
                    if(settings.getTurnOn() == 1) {
                        holder.titleText.setTextColor(context.getResources().getColor(
                                R.color.title_text));
                        holder.detailText.setTextColor(context.getResources().getColor(
                                R.color.subtitle_text));
                    } else {
                        holder.titleText.setTextColor(context.getResources().getColor(R.color.disabled_text));
                        holder.detailText.setTextColor(context.getResources().getColor(R.color.disabled_text));
                    }
                    break;
            }
            return convertView;
        }

        public String formatTime(int hour, int minute) {
            // Pads each part to two digits: 7 and 5 give "07:05", and 14 and 30 give "14:30".
            StringBuilder time = new StringBuilder();
            if (hour < 10) {
                time.append(0);
            }
            time.append(hour);
            time.append(":");
            if (minute < 10) {
                time.append(0);
            }
            time.append(minute);
            return time.toString();
        }

		@Override
		public int getViewTypeCount() {
			return 2;
		}

        @Override
        public boolean isEnabled(int position) {
            // Row 0 is always clickable, so the alarm can be switched back on; the other rows are
            // clickable only while turnOn is not 0.
            return position == 0 || settings.getTurnOn() != 0;
        }

        @Override
		public int getItemViewType(int position) {
			// Positions 0 and 4 use the checkbox layout, and all the others use the subtitle
			// layout.
			if (position == 0 || position == 4)
				return 1;
			else
				return 0;
		}

        private class ViewHolder {
            TextView titleText;
            TextView detailText;
            CheckBox checkBox;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed and leaves through exitToOptions, which passes through onPause and so
        // saves the settings.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            exitToOptions();
            return true;
        } else
            return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onStart() {
        super.onStart();
        Analytics.sendScreen(this, "ReminderSettingsActivity");
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (fallbackMode) {
            return;
        }
        // Saves on every pause, including when the time dialog is dismissed into the ringtone
        // picker or the channel settings open.
        saveSettings();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up leaves for the options screen, and the item is still passed to the superclass.
        if (item.getItemId() == android.R.id.home)
            exitToOptions();
        return super.onOptionsItemSelected(item);
    }

    private void showTimeDialog() {
        // A 24-hour picker starts at the stored time; the chosen time goes into settings and the
        // list is redrawn. The dialog is handed to registerDialog instead of being shown here.
        TimePickerDialog dialog = new TimePickerDialog(this,
                new TimePickerDialog.OnTimeSetListener() {

                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay,
                                          int minute) {
                        settings.setHours(hourOfDay);
                        settings.setMinutes(minute);
                        refreshList();
                    }
                }, settings.getHours(), settings.getMinutes(), true);
        registerDialog(dialog);
    }

    private void pickRingtone() {
        // Lists notification tones with the current path preselected; the result arrives in
        // onActivityResult under request code 1.
        Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE,
                RingtoneManager.TYPE_NOTIFICATION);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, "Select Tone");
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI,
                Uri.parse(settings.getRingtonePath()));
        startActivityForResult(intent, 1);
    }

    private String getRingtoneTitle() {
        // "" shows "Silent", and so does a path that RingtoneManager cannot resolve. A ringtone
        // without a title shows as an empty string.
        if ("".equals(settings.getRingtonePath()))
            return "Silent";
        else {
            Ringtone ringtone = RingtoneManager.getRingtone(this, Uri.parse(settings
                    .getRingtonePath()));
            if (ringtone != null) {
                String title = ringtone.getTitle(this);
                return title == null ? "" : title;
            } else {
                return "Silent";
            }
        }
    }
}
