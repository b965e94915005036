package com.seltavio.pushups;

import android.content.Context;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.TextView;

import com.seltavio.common.Analytics;
import com.seltavio.common.BackupRestoreListener;
import com.seltavio.pushups.util.PreferenceStore;

/**
 * The restore dialog turned to the backup direction: the same layout, account row and logout,
 * with the backup title, the last Dropbox backup time and rows that back up.
 */
public class BackupDialog extends BackupRestoreDialog {

	private BackupRestoreListener listener;

	public BackupDialog(Context context, BackupRestoreListener listener) {
		super(context, listener);
		this.listener = listener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		((TextView) findViewById(R.id.backup_restore_title)).setText(R.string.backup_to);
		((TextView) findViewById(R.id.dropbox_time_tip)).setText(R.string.last_dropbox_backup_time);
		long time = PreferenceStore.getDropboxBackupTime(getContext());
		// As for the restore time: shown only for a linked, named account with a recorded backup.
		boolean linked = findViewById(R.id.dropbox_account_name).getVisibility() == View.VISIBLE;
		((TextView) findViewById(R.id.dropbox_time)).setText(DateUtils.formatDateTime(getContext(), time,
				DateUtils.FORMAT_NUMERIC_DATE));
		findViewById(R.id.dropbox_time_layout).setVisibility(linked && time != 0 ? View.VISIBLE : View.INVISIBLE);

		findViewById(R.id.dropbox_layout).setOnClickListener(v -> {
			Analytics.sendEvent(getContext(), "Setting", "BackupItem", "Dropbox", 0L);
			listener.backupToDropbox();
			dismiss();
		});
		findViewById(R.id.local_layout).setOnClickListener(v -> {
			Analytics.sendEvent(getContext(), "Setting", "BackupItem", "Local", 0L);
			listener.backupToLocal();
			dismiss();
		});
	}
}
