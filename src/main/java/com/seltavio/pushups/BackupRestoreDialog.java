/*
 * Shows a restore chooser with a Dropbox row and a local row, and hands each choice to the
 * BackupRestoreListener given at construction. onCreate sets the layout and binds the views. It
 * then fills in the title and the Dropbox status and attaches the click handlers. Each choice logs
 * an analytics event, calls the listener and closes the dialog. When Dropbox is linked, the row
 * shows the account and the last Dropbox restore date, and its status icon opens a logout
 * confirmation. The listener must be set before the dialog is shown, because onCreate already
 * reads its Dropbox manager.
 */
package com.seltavio.pushups;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.seltavio.common.Analytics;
import com.seltavio.common.BackupRestoreListener;
import com.seltavio.pushups.util.PreferenceStore;

import dialogs.base.BaseDialog;

public class BackupRestoreDialog extends BaseDialog {

	/**
	 * Gets the restore and unlink calls and supplies the Dropbox manager; the one-argument
	 * constructor leaves it null.
	 */
	private BackupRestoreListener listener;
	private RelativeLayout dropboxLayout;
	private RelativeLayout localLayout;
	private TextView backupRestoreTitle;
	private TextView dropboxAccountName;
	private TextView dropboxTimeTip;
	private TextView dropboxTime;
	private LinearLayout dropboxTimeLayout;
	private ImageView dropboxAuthStatus;

	public BackupRestoreDialog(Context context) {
		super(context, R.style.dialog);
	}

	public BackupRestoreDialog(Context context, BackupRestoreListener listener) {
		this(context);
		this.listener = listener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.setting_backup_restore_dialog);
		// Views are bound first because setupListeners and updateDropboxStatus write to them at
		// once.
		bindViews();
		setupListeners();
	}

	private void bindViews() {
		dropboxLayout = (RelativeLayout) findViewById(R.id.dropbox_layout);
		localLayout = (RelativeLayout) findViewById(R.id.local_layout);
		backupRestoreTitle = (TextView) findViewById(R.id.backup_restore_title);
		dropboxAccountName = (TextView) findViewById(R.id.dropbox_account_name);
		dropboxTimeLayout = (LinearLayout) findViewById(R.id.dropbox_time_layout);
		dropboxTime = (TextView) findViewById(R.id.dropbox_time);
		dropboxTimeTip = (TextView) findViewById(R.id.dropbox_time_tip);
		dropboxAuthStatus = (ImageView) findViewById(R.id.dropbox_auth_status);
	}

	private void setupListeners() {
		backupRestoreTitle
				.setText(getContext().getString(R.string.restore_from));
		// Sets the Dropbox row's first state; the method is public and can be called again later
		// to refresh the row.
		updateDropboxStatus();
		dropboxLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Analytics.sendEvent(
						getContext(),
						"Setting",
						"RestoreItem",
						"Dropbox", 0L);

				listener.restoreFromDropbox();
				dismiss();
			}
		});

		localLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Analytics.sendEvent(
						getContext(),
						"Setting",
						"RestoreItem",
						"Local", 0L);

				listener.restoreFromLocal();
				dismiss();
			}
		});

	}

	/**
	 * The linked view needs both isLinked and a non-null current user, so a linked manager with no
	 * user name is shown as disconnected.
	 */
	public void updateDropboxStatus() {
		if (listener.getDropboxManager().isLinked()
				&& listener.getDropboxManager().getCurrentUser() != null) {
			dropboxAccountName.setText(listener.getDropboxManager().getCurrentUser());
			dropboxAccountName.setVisibility(View.VISIBLE);
			dropboxTimeTip.setText(getContext().getString(
					R.string.last_dropbox_restore_time));
			long time = PreferenceStore.getDropboxRestoreTime(getContext());
			// A stored time of 0 means no Dropbox restore was recorded. The date line is then
			// hidden with INVISIBLE, which keeps its space, while the account name uses GONE.
			if (time != 0) {
				String s = DateUtils.formatDateTime(getContext(), time,
						DateUtils.FORMAT_NUMERIC_DATE);
				dropboxTime.setText(s);
				dropboxTimeLayout.setVisibility(View.VISIBLE);
			} else {
				dropboxTimeLayout.setVisibility(View.INVISIBLE);
			}
			dropboxAuthStatus.setImageResource(R.drawable.icon_connected);
			// The logout handler is only attached in the linked branch.
			dropboxAuthStatus.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					confirmLogout();
					dismiss();
				}
			});
		} else {
			dropboxAccountName.setVisibility(View.GONE);
			dropboxTimeLayout.setVisibility(View.INVISIBLE);
			dropboxAuthStatus.setImageResource(R.drawable.icon_disconnect);
		}
	}

	@Override
	public void dismiss() {
		// An IllegalArgumentException from dismissing is reported to analytics and not rethrown.
		try {
			super.dismiss();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			Analytics.sendException(getContext(), "BackupDialog", e,
					true);
		}
	}

	private void confirmLogout() {

		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

		builder.setTitle(getContext().getString(R.string.logout_tip));
		// The message template gets the current Dropbox user name as its argument.
		builder.setMessage(getContext().getString(R.string.dropbox_logout_tip,
				listener.getDropboxManager().getCurrentUser()));
		builder.setPositiveButton(getContext().getString(R.string.log_out),
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						// Unlinking happens only on the positive button; the cancel button has no
						// handler and just closes the alert.
						listener.unlinkDropbox();
						Analytics.sendAction(getContext(),
								"dropbox unlink");
					}
				});
		builder.setNegativeButton(getContext().getString(R.string.cancel), null);
		// If showing the alert throws, the error is dropped and nothing is unlinked.
		try {
			builder.show();
		} catch (Exception e) {
		}
	}
}
