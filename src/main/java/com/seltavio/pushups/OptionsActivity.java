/*
 * Builds the settings screen as a fixed 16-row list whose rows are chosen purely by position, and
 * maps each tapped position to an action: opening other screens, starting backup or restore behind
 * a storage-permission step, clearing stored data, switching language, or toggling fitness sync.
 * Sync state lives in fitEnabled and fitSynced, which toggleFitSync flips and a local broadcast
 * receiver settles later; the adapter re-reads these fields and PreferenceStore on every draw, so
 * refreshList is all that is needed after a change. Up and Back both finish this screen and start
 * MainActivity. onDestroy redraws home-screen widgets and drops the consent listener.
 */
package com.seltavio.pushups;

import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.cc.promote.policy.PrivacyPolicy;
import com.mopub.common.MoPub;
import com.mopub.common.privacy.ConsentStatus;
import com.mopub.common.privacy.ConsentStatusChangeListener;
import com.mopub.common.privacy.PersonalInfoManager;
import com.seltavio.common.Analytics;
import com.seltavio.common.AppInfo;
import com.seltavio.common.BackupManager;
import com.seltavio.common.FitnessClient;
import com.seltavio.common.LocaleHelper;
import com.seltavio.common.NetworkUtils;
import com.seltavio.pushups.fitness.FitnessManager;
import com.seltavio.pushups.util.PreferenceStore;

import dialogs.base.BaseDialog;
import permissions.dispatcher.PermissionRequest;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class OptionsActivity extends AppCompatLanguageActivity{
	
	private ShareHelper shareHelper;
	private BackupManager backupManager;

	/**
	 * Gates the sync row: false while a connect request is pending, so further taps on row 1 are
	 * ignored. It is set back to true by the result receiver, by the offline revert, or at once
	 * when sync is turned off.
	 */
	private boolean fitEnabled = true;
	/**
	 * Checkbox state for row 1. It is loaded from PreferenceStore in onCreate and flipped in
	 * toggleFitSync before the outcome is known; the receiver later overwrites it with the real
	 * result.
	 */
	private boolean fitSynced = false;
	/**
	 * Kept so onActivityResult can forward request code 1000 to it; null until the first toggle.
	 */
	private FitnessClient fitClient;
	/**
	 * Non-null exactly while registered with LocalBroadcastManager, so register and unregister can
	 * each be called repeatedly without effect.
	 */
	private BroadcastReceiver fitResultReceiver;

	private ConsentStatusChangeListener consentListener;

	private ListView listView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.options);

		// In fallback mode only the layout is inflated and no helpers, list or listeners exist,
		// which is why onResume, onPause and onStop return early as well; without those checks
		// backupManager would be null there.
		if (fallbackMode) {
			return;
		}

		shareHelper = new ShareHelper(this);
		backupManager = new BackupManager(this);
		// Read before setupListView so the first draw of row 1 already shows the stored state.
		fitSynced = PreferenceStore.isSyncGoogleFit(this);

      	getSupportActionBar().setTitle(R.string.page01options);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		setupListView();
		subscribeConsent();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.appwall, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				goToMain();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	private void subscribeConsent() {
		// Subscribes at most once. If no personal information manager is available it returns with
		// consentListener still null, which makes unsubscribeConsent a no-op.
		if (consentListener == null) {
			PersonalInfoManager manager = MoPub.getPersonalInformationManager();
			if (manager == null) {
				return;
			}

			// The listener only logs whether the new status is an explicit yes; every other status
			// is logged as a disagreement.
			consentListener = (oldConsentStatus, newConsentStatus, canCollectPersonalInfo) -> {
				Log.e("GDPR", "User change consent: " + (newConsentStatus == ConsentStatus.EXPLICIT_YES ? "Agree" : "Disagree"));
			};

			manager.subscribeConsentStatusChangeListener(consentListener);
		}
	}

	private void unsubscribeConsent() {
		if (consentListener != null) {
			MoPub.getPersonalInformationManager().unsubscribeConsentStatusChangeListener(consentListener);
			consentListener = null;
		}
	}

	private void setupListView() {
		listView = (ListView) findViewById(R.id.listView1);

		SettingsAdapter adapter = new SettingsAdapter(this);
		// The count must match positions 0 to 15, which both getView and the click switch handle
		// by index; a row with no case in getView keeps whatever text its recycled view last held.
		adapter.setCount(16);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, final View view,
									final int position, long id) {
				// Positions are hard-coded and must stay in step with getView. Headers 0 and 9 are
				// disabled by isEnabled and never arrive here, and 15, the version row, has no
				// action.
				switch (position) {
					case 1:
						if (fitEnabled) {
							// Marking the row as touched hides its new-feature badge on the next
							// redraw.
							PreferenceStore.markGoogleFitTouched(OptionsActivity.this);
							toggleFitSync();
						}
						break;
					case 4:
						// Backup and restore do not start here: PermissionHelper is handed this
						// activity and the storage permission flow decides what follows.
						PermissionHelper.requestStorageForBackup(OptionsActivity.this);
						break;
					case 5:
						PermissionHelper.requestStorageForRestore(OptionsActivity.this);
						break;
					case 14:
						showPrivacyPolicy();
						break;
					case 11:
						Analytics.sendEvent(OptionsActivity.this, "Setting", "SendShareItem", "SendShare", 0L);
						shareHelper.shareApp();
						break;
					case 10:
						Analytics.sendEvent(OptionsActivity.this, "Setting", "MoreAppItem", "MoreApp", 0L);
						openMoreApps();
						break;
					case 13:
						Analytics.sendEvent(OptionsActivity.this, "Setting", "acknowlegementItem", "Acknowlegement", 0L);
						openThanks();
						break;
					case 6:
						Analytics.sendEvent(OptionsActivity.this, "Setting", "ClearItem", "ShowCustomDialog", 0L);
						showClearDialog();
						break;
					case 12:
						Analytics.sendEvent(OptionsActivity.this, "Setting", "FeedbackItem", "Feedback", 0L);
						shareHelper.sendFeedback();
						break;
					case 8:
						Analytics.sendEvent(OptionsActivity.this, "Setting", "LocalizationItem", "LocalizationHelp", 0L);
						shareHelper.openLocalizationHelp();
						break;
					case 7:
						Analytics.sendEvent(OptionsActivity.this, "Setting", "LanguageItem", "ChangeLanguage", 0L);
						Resources res = getResources();

						// The preselected item is the stored language index, and the tapped index
						// goes straight to LocaleHelper.applyLanguage, so the order of
						// R.array.languages defines that index space.
						AlertDialog dlg = new AlertDialog.Builder(OptionsActivity.this)
								.setTitle(R.string.page02languagesub)
								.setSingleChoiceItems(res.
												getStringArray(R.array.languages),
										PreferenceStore.getLanguage(OptionsActivity.this), new DialogInterface.OnClickListener() {
													@Override
													public void onClick(DialogInterface dialog,
																		int which) {
														dialog.dismiss();
														LocaleHelper.applyLanguage(OptionsActivity.this, which);
														// restart this screen so the new language is applied
														Intent intent = new Intent(
																OptionsActivity.this, OptionsActivity.this.getClass());
														// Finishing and starting a new instance of the same
														// class rebuilds every view, so the whole screen is
														// redrawn in the new language.
														finish();
														startActivity(intent);
													}
												})
								.create();
						registerDialog(dlg);
						break;
					case 2:
						Analytics.sendEvent(OptionsActivity.this, "Setting", "WidgetItem",
								"WidgetSubActivity", 0L);
						Intent intent = new Intent(OptionsActivity.this, WidgetSubActivity.class);
						// This screen is finished before the next one starts, so it is not left
						// beneath it.
						finish();
						startActivity(intent);
						break;
					case 3:
						Analytics.sendEvent(OptionsActivity.this, "Setting", "NotificationItem",
								"ReminderSettingsActivity", 0L);
						intent = new Intent(OptionsActivity.this, ReminderSettingsActivity.class);
						finish();
						startActivity(intent);
						break;
				}
			}
		});
	}
	
	private void showPrivacyPolicy() {
		PrivacyPolicy.show(this, getString(R.string.privacy_policy),
				getResources().getColor(R.color.group_header_text),
				getResources().getColor(R.color.group_header_text),
				"contact@app.example",
				"https://policy.example/privacypolicy_eu.html",
				"https://policy.example/privacypolicy.html");
	}

	void restoreData(){
		// With the hasDropbox preference set, a dialog is opened over backupManager; otherwise the
		// restore request goes to backupManager directly.
		if(PreferenceStore.hasDropbox(OptionsActivity.this)){
			Analytics.sendEvent(OptionsActivity.this, "Setting", "RestoreItem", "RestoreDialog", 0L);
			BaseDialog restoreDialog = new BackupRestoreDialog(OptionsActivity.this, backupManager);
    		showDialog(restoreDialog);
		} else {
	    	backupManager.requestRestore();
		}
	}
	
	void backupData(){
		if(PreferenceStore.hasDropbox(OptionsActivity.this)){
			Analytics.sendEvent(OptionsActivity.this, "Setting", "BackupItem", "BackupDialog", 0L);
			// Only the backup path records this flag; restore leaves it untouched.
			PreferenceStore.markDropboxUsed(OptionsActivity.this);
			BaseDialog backupDialog = new BackupDialog(OptionsActivity.this, backupManager);
			showDialog(backupDialog);
		} else {
	    	backupManager.requestBackup();
		}	
	}

	/**
	 * These callbacks have package visibility, so PermissionHelper in the same package can reach
	 * them.
	 */
	void onStorageGrantedForBackup() {
		backupData();
	}

	void onStorageGrantedForRestore() {
		restoreData();
	}

	void showStorageRationale(final PermissionRequest request) {
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
		builder.setMessage(getString(R.string.request_storage_rationale, getString(R.string.app_name)));
		// The only button proceeds with the request; dismissing the dialog leaves the permission
		// unrequested.
		builder.setPositiveButton(R.string.ok, (dialog, which) -> request.proceed());
		registerDialog(builder.create());
	}

	void onStorageNeverAskAgain() {
		showStoragePermissionDialog();
	}

	void onStoragePermissionDenied() {
		Toast.makeText(this, R.string.storage_denied, Toast.LENGTH_SHORT).show();
	}
	

	/**
	 * Has no backing data: getItem returns null and each row's text is chosen by its position in
	 * getView.
	 */
	private class SettingsAdapter extends BaseAdapter{
		private Context context;
	    private int count;
	    public SettingsAdapter(Context context) {
	        this.context = context;
	    }
	    
	    public void setCount(int count){
	        this.count = count;
	    }
	    
		@Override
        public int getCount() {
	        return count;
        }

		@Override
        public Object getItem(int position) {
	        return null;
        }

		@Override
        public long getItemId(int position) {
	        return position;
        }
		
		@Override
		public int getViewTypeCount() {
			return 4;
		}
		
        // 0: section header, 1: plain item, 2: item with a checkbox
        @Override
        public int getItemViewType(int position) {
			// Positions 0 and 9 are headers, 1 is the checkbox row, and every other position uses
			// the plain layout. ListView only recycles a view into a row of the same type, so a
			// cached holder always matches its layout.
			switch(position){
				case 0:
				case 9:
					return 0;
                case 1:
                    return 2;
			}        	
	        return 1;
        }
		
		@Override
		public boolean isEnabled(int position) {
			// Header rows cannot be tapped, so they never reach the click listener.
			switch(position){
				case 0:
				case 9:
					return false;
			}        	
			return true;
		}

		@Override
        public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// Each view is inflated once per row type and its holder cached in the tag; later
			// calls only rebind text.
			if(convertView == null){
				holder = new ViewHolder();
				int type = getItemViewType(position);
				if(type == 0){
				    convertView = LayoutInflater.from(context).inflate(R.layout.list_section_head, null);
				    TextView title = (TextView) convertView.findViewById(R.id.list_section_title);
				    holder.titleView = title;
				}else if(type == 1){
					convertView = LayoutInflater.from(context).inflate(R.layout.list_item_subtitle, null);
					TextView title = (TextView) convertView.findViewById(R.id.title_text);
					TextView content = (TextView) convertView.findViewById(R.id.detail_text);
					ImageView arrow = (ImageView) convertView.findViewById(R.id.list_item_image);
					// The arrow image is hidden in both item layouts.
					arrow.setVisibility(View.GONE);
					ImageView newIcon = (ImageView) convertView.findViewById(R.id.new_feature);

					holder.newFeatureIcon = newIcon;
					holder.titleView = title;
					holder.subtitleView = content;

				}else if (type == 2) {
					convertView = LayoutInflater.from(context).inflate(R.layout.list_item_checkbox, null);
					TextView title = (TextView) convertView.findViewById(R.id.list_item_title);
					TextView content = (TextView) convertView.findViewById(R.id.list_item_subtitle);
					ImageView arrow = (ImageView) convertView.findViewById(R.id.list_item_image);
					arrow.setVisibility(View.GONE);
					ImageView newIcon = (ImageView) convertView.findViewById(R.id.new_feature);
                    CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.list_item_checkbox);

					holder.newFeatureIcon = newIcon;
					holder.titleView = title;
					holder.subtitleView = content;
                    holder.checkBox = checkBox;
				}

				convertView.setTag(holder);
			}else{
				holder = (ViewHolder) convertView.getTag();
			}

			// Reset on every bind because a recycled view may still carry the badge row 1 turned
			// on; only row 1 shows it again. Header holders have no badge, hence the null check.
			if (holder.newFeatureIcon != null) {
				holder.newFeatureIcon.setVisibility(View.GONE);
			}

			switch (position) {
			case 0:
				holder.titleView.setText(getString(R.string.page02title1));
				break;
			case 2:
				holder.titleView.setText(context.getString(R.string.page02widget));
				holder.subtitleView.setText(getString(R.string.page02widgetsub));
				break;
			case 3:
				holder.titleView.setText(context.getString(R.string.page02alarm));
				holder.subtitleView.setText(getString(R.string.page02alarmsub));
				break;
			case 4:
				holder.titleView.setText(context.getString(R.string.page02backup));
				holder.subtitleView.setText(getString(R.string.page02backupsub));
				break;
			case 5:
				holder.titleView.setText(context.getString(R.string.page02restore));
				holder.subtitleView.setText(getString(R.string.page02restoresub));
				break;
			case 6:
				holder.titleView.setText(context.getString(R.string.page02clear));
				holder.subtitleView.setText(getString(R.string.page02clearsub));
				break;
			case 7:
				holder.titleView.setText(context.getString(R.string.page02language));
				holder.subtitleView.setText(getString(R.string.page02languagesub));
				break;
			case 8:
				holder.titleView.setText(context.getString(R.string.page02localization));
				holder.subtitleView.setText(getString(R.string.page02localizationsub));
				break;
			case 9:
				holder.titleView.setText(context.getString(R.string.page02title2));
				break;
			case 10:
				holder.titleView.setText(context.getString(R.string.page02more));
				holder.subtitleView.setText(getString(R.string.page02moresub));
				break;
			case 11:
				holder.titleView.setText(context.getString(R.string.page02facebook));
				holder.subtitleView.setText(getString(R.string.page02facebooksub));
				break;
			case 12:
				holder.titleView.setText(context.getString(R.string.page02feedback));
				holder.subtitleView.setText(getString(R.string.page02feedbacksub));
				break;
			case 13:
				holder.titleView.setText(context.getString(R.string.acknowledgments));
				holder.subtitleView.setText(getString(R.string.acknowledgments_sub));
				break;
            case 14:
                holder.titleView.setText(context.getString(R.string.privacy_policy));
                // Cleared explicitly, since a recycled view would otherwise keep another row's
                // subtitle.
                holder.subtitleView.setText("");
                break;
			case 15:
				holder.titleView.setText(context.getString(R.string.app_ver_title));
				// Locale.ENGLISH keeps the digits in the version text ASCII whatever language is
				// active.
				holder.subtitleView.setText(String.format(Locale.ENGLISH,
						getString(R.string.app_ver_subtitle), AppInfo.getVersionName(OptionsActivity.this)));
				break;
			case 1:
                holder.titleView.setText(getString(R.string.sync_with_google_fit));

				if (!PreferenceStore.isGoogleFitTouched(context)) {
					holder.newFeatureIcon.setVisibility(View.VISIBLE);
				}

                holder.checkBox.setChecked(fitSynced);
                long syncTime = PreferenceStore.getGoogleFitSyncTime(context);
				// A stored time of zero means no sync was recorded, so the generic text is shown.
				// With sync on and a time from today, the subtitle is the last_sync string
				// followed by the leading space and time from formatLastSyncTime, such as " Today
				// 14:05" using the today string.
				if (fitSynced && syncTime != 0) {
					holder.subtitleView.setText(getString(R.string.last_sync) + formatLastSyncTime());
				} else {
					holder.subtitleView.setText(getString(R.string.sync_with_google_fit));
				}
				break;
			}

            return convertView;
        }
		
		/**
		 * Header holders fill only titleView, and only the row-1 holder has a checkBox.
		 */
		private class ViewHolder {
			TextView titleView;
			TextView subtitleView;
            CheckBox checkBox;
			ImageView newFeatureIcon;
		}
	}
	
	private void openThanks(){
		startActivity(new Intent(this, ThanksActivity.class));
    }

	@Override
	public void onStart() {
		super.onStart();
		Analytics.sendScreen(this, "OptionsActivity");
	}
    
	@Override
	protected void onResume() {
		super.onResume();

		if (fallbackMode) {
			return;
		}

		// Reapplied on every resume, so returning here restores the stored language.
		LocaleHelper.applyLanguage(this, PreferenceStore.getLanguage(this));

        // Registered on resume. onPause only unregisters while no toggle is pending, so a result
        // that arrives while the screen is merely paused is still received; onStop unregisters in
        // every case.
        registerFitReceiver();

        backupManager.getDropboxManager().checkAuthResult();
	}

    @Override
    protected void onPause() {
        super.onPause();

		if (fallbackMode) {
			return;
		}

        if (fitEnabled) {
            unregisterFitReceiver();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

		if (fallbackMode) {
			return;
		}

        unregisterFitReceiver();
    }

	@Override
	protected void onDestroy() {
		// Resets the widget provider and pushes an update to every widget when this screen closes.
		AppWidgetManager appWidgetManager = AppWidgetManager
				.getInstance(OptionsActivity.this);
		WidgetProvider.reset();
		WidgetProvider.updateWidget(OptionsActivity.this,
				appWidgetManager);

		unsubscribeConsent();

		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back behaves like Up: it finishes and restarts MainActivity instead of returning through
        // the task stack.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
			goToMain();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void goToMain() {
		Intent intent = new Intent(OptionsActivity.this,
				MainActivity.class);
		finish();
		startActivity(intent);
	}
	
    private void openMoreApps(){
    	Intent i = new Intent();
        i.setClass(this, More.class);
        startActivity(i);
    }

    // Receives the result of a Google Fit sync toggle.
    public void registerFitReceiver() {
        if (fitResultReceiver == null) {
            fitResultReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Only intents carrying a "result" extra count. The result becomes the
                    // checkbox state and the row is re-enabled either way.
                    if (intent != null && intent.hasExtra("result")) {
                        boolean result = intent.getBooleanExtra("result", false);
                        fitSynced = result;
                        fitEnabled = true;
                        refreshList();
                    }
                }
            };

            // Local broadcasts stay within this app; only intents with this exact action string
            // reach the receiver.
            LocalBroadcastManager.getInstance(this).registerReceiver(fitResultReceiver, new IntentFilter("com.seltavio.pushups.fitness"));
        }
    }

    public void unregisterFitReceiver() {
        if (fitResultReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(fitResultReceiver);
            fitResultReceiver = null;
        }
    }

    /**
     * Flips the checkbox first and settles afterwards. Offline and turning on: fitSynced goes
     * true, the check fails, it flips back to false, fitEnabled is restored and the row redraws
     * unchanged. Online and turning on: fitSynced stays true and fitEnabled stays false until the
     * receiver hears a result. Turning off completes here at once.
     */
    protected void toggleFitSync() {
        fitEnabled = false;
        fitSynced = !fitSynced;

        // Created with this activity so later activity results can be handed back to the same
        // client through fitClient.
        fitClient = FitnessManager.getInstance().getOrCreateClient(this, true);
        if (fitSynced && !NetworkUtils.isConnected(this)) {
            // revert the toggle and report the failure
            fitEnabled = true;
            fitSynced = !fitSynced;
            // The client is told of the failure so the usual result path still runs.
            fitClient.notifyResult(7);
            refreshList();
            return;
		}

        // Redrawn before connecting so the checkbox shows the new state while the request runs.
        refreshList();
        if (fitSynced) {
            fitClient.connect();
		} else {
            fitEnabled = true;
            // Turning off is settled locally: the preference is cleared and the row re-enabled
            // without waiting for a broadcast.
            PreferenceStore.setSyncGoogleFit(this, false);
            fitClient.disconnect();
		}
	}

    private void refreshList() {
        // Relies on setupListView having set a SettingsAdapter; in fallback mode listView is never
        // assigned.
        SettingsAdapter adapter = (SettingsAdapter) listView.getAdapter();
        adapter.notifyDataSetChanged();
	}

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// Storage results go to PermissionHelper with the request code, which decides which
		// callback applies.
		PermissionHelper.onStoragePermissionResult(this, requestCode, grantResults);
	}

	void showDialog(BaseDialog dialog) {
		dialog.open();
	}

	void showStoragePermissionDialog() {
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);

		builder.setTitle(getString(R.string.request_storage_rationale, getString(R.string.app_name)));

		// The three instructions become separate lines of the message.
		String content = String.format("%s\n%s\n%s",
				getString(R.string.open_settings_0),
				getString(R.string.tap_permissions),
				getString(R.string.turn_on_storage));

		builder.setMessage(content);
		builder.setPositiveButton(getString(R.string.open_settings_1),
				(dialog, which) -> openAppSettings());

		registerDialog(builder.create());
	}

	private void openAppSettings() {
		Intent i = new Intent();
		i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		// A package URI with this app's own name opens its details page in system settings.
		Uri uri = Uri.fromParts("package", getPackageName(), null);
		i.setData(uri);
		startActivity(i);
	}

    /**
     * Returns text with a leading space, meant to follow the last_sync label. The stored time is
     * compared against midnight today, midnight yesterday and midnight tomorrow in the device's
     * time zone.
     */
    public String formatLastSyncTime() {
        StringBuilder builder = new StringBuilder();

        long timeMillis = PreferenceStore.getGoogleFitSyncTime(this);

        Calendar lastSyncCal = Calendar.getInstance();
        lastSyncCal.setTimeInMillis(timeMillis);

        Calendar todayCal = Calendar.getInstance();
        todayCal.set(Calendar.MILLISECOND, 0);
        todayCal.set(Calendar.SECOND, 0);
        todayCal.set(Calendar.MINUTE, 0);
        todayCal.set(Calendar.HOUR_OF_DAY, 0);

        Calendar yesterdayCal = Calendar.getInstance();
        yesterdayCal.set(Calendar.MILLISECOND, 0);
        yesterdayCal.set(Calendar.SECOND, 0);
        yesterdayCal.set(Calendar.MINUTE, 0);
        yesterdayCal.set(Calendar.HOUR_OF_DAY, 0);
        // Midnight yesterday is today's midnight minus one calendar day.
        yesterdayCal.add(Calendar.DATE, -1);

        Calendar tomorrowCal = Calendar.getInstance();
        tomorrowCal.set(Calendar.MILLISECOND, 0);
        tomorrowCal.set(Calendar.SECOND, 0);
        tomorrowCal.set(Calendar.MINUTE, 0);
        tomorrowCal.set(Calendar.HOUR_OF_DAY, 0);
        tomorrowCal.add(Calendar.DATE, 1);

        builder.append(" ");

        // Both bounds are strict, so a sync stamped exactly at midnight matches neither band and
        // falls to the full date form. A sync at 23:10 the day before gives the yesterday string
        // plus " 23:10"; anything older, or from tomorrow onwards, gives " yyyy-MM-dd HH:mm".
        if (lastSyncCal.after(yesterdayCal) && lastSyncCal.before(todayCal)) {
            builder.append(getString(R.string.yesterday));
            builder.append(" ");
            builder.append(new SimpleDateFormat("HH:mm", Locale.ENGLISH).format(lastSyncCal.getTime()));
        } else if (lastSyncCal.after(todayCal) && lastSyncCal.before(tomorrowCal)) {
            builder.append(getString(R.string.today));
            builder.append(" ");
            builder.append(new SimpleDateFormat("HH:mm", Locale.ENGLISH).format(lastSyncCal.getTime()));
        } else {
            builder.append(new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ENGLISH).format(lastSyncCal.getTime()));
        }

        return builder.toString();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 1000 goes to the fitness client, and super is skipped for it; it is
        // dropped if no toggle has created a client yet.
        switch (requestCode) {
            case 1000:
                if (fitClient != null) {
                    fitClient.handleActivityResult(requestCode, resultCode, data);
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    public void showClearDialog() {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setTitle(R.string.option_clear_dialog);
        // The No button only closes the dialog.
        builder.setNegativeButton(R.string.trainingdialogno, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        builder.setPositiveButton(R.string.trainingdialogyes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Stored preferences and records are wiped first; the clear-data flag is set after
                // resetAll, so it survives whatever resetAll clears.
                PreferenceStore.resetAll(OptionsActivity.this);
                RecordDatabase.getInstance().clearRecords(OptionsActivity.this);
                PreferenceStore.setClearData(OptionsActivity.this, true);
                Toast.makeText(OptionsActivity.this, getResources().getString(R.string.clear_toast), Toast.LENGTH_SHORT).show();
            }
        });
        registerDialog(builder.create());
    }
}
