/*
 * Shows a two-button prompt over an Activity that cannot be cancelled, reusing the page editor
 * exit layout with the page selector exit title and message. Either button dismisses the dialog
 * and finishes the activity. The confirm button first opens the camera screen, or a permission
 * screen when the camera, storage write or audio permission is missing. The constructor's context
 * must be an Activity, because it is cast to one and used to start and finish screens.
 */
package com.callerix.magg.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.callerix.magg.R;
import com.callerix.magg.activity.CameraActivity;
import com.callerix.magg.activity.PermissionActivity;

import java.util.ArrayList;

public class MagazineMinimumUploadDialog extends Dialog {
	private Activity activity;

	private TextView deleteCheckingDialogTitle;
	private TextView deleteCheckingDialogMessage;

	private RelativeLayout activityExitCancelBtn;
	private RelativeLayout activityExitConfirmBtn;

	/**
	 * Filled by checkCameraPermissions and sent to the permission screen; cleared at the start of
	 * each check so repeated taps do not pile up entries.
	 */
	private ArrayList<String> deniedPermissions = new ArrayList<>();

	public MagazineMinimumUploadDialog(Context context) {
		super(context);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_page_editor_exit_checking);
		activity = (Activity) context;

		deleteCheckingDialogTitle = (TextView) findViewById(R.id.deleteCheckingDialogTitle);
		deleteCheckingDialogMessage = (TextView) findViewById(R.id.deleteCheckingDialogMessage);

		activityExitCancelBtn = (RelativeLayout) findViewById(R.id.activityExitCancelBtn);
		activityExitConfirmBtn = (RelativeLayout) findViewById(R.id.activityExitConfirmBtn);

		deleteCheckingDialogTitle.setText(activity.getString(R.string.magazine_page_selector_exit_title));
		deleteCheckingDialogMessage.setText(activity.getString(R.string.magazine_page_selector_exit_message));

		setCancelable(false);

		setButtons();
	}

	private void setButtons() {
		activityExitCancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cancel leaves without opening any other screen.
				dismiss();
				activity.finish();
			}
		});

		activityExitConfirmBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The next screen is started before finish, so the launch still goes out from this
				// activity.
				dismiss();
				goCameraActivity();
				activity.finish();
			}
		});

	}

	private void goCameraActivity() {
		// With all three permissions granted the camera opens directly. Otherwise the denied list,
		// in camera, storage, audio order, goes to the permission screen under the "magg denied
		// permissions tag" extra key.
		if(checkCameraPermissions()) {
			Intent cameraIntent = new Intent(activity.getApplicationContext(), CameraActivity.class);
			activity.startActivity(cameraIntent);
		}
		else {
			Intent permissionIntent = new Intent(activity.getApplicationContext(), PermissionActivity.class);
			permissionIntent.putExtra("magg denied permissions tag", deniedPermissions);
			activity.startActivity(permissionIntent);
		}
	}

	// Collects the missing camera-related permissions into deniedPermissions
	private boolean checkCameraPermissions() {
		// Example: with the camera granted and the other two denied, the list ends up as storage
		// then audio, and the method returns false.
		deniedPermissions.clear();

		int cameraPermissionChecker = ContextCompat.checkSelfPermission(activity.getApplicationContext(), Manifest.permission.CAMERA);
		int externalStoragePermissionChecker = ContextCompat.checkSelfPermission(activity.getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
		int recordAudioPermissionChecker = ContextCompat.checkSelfPermission(activity.getApplicationContext(), Manifest.permission.RECORD_AUDIO);

		if(cameraPermissionChecker == PackageManager.PERMISSION_GRANTED && externalStoragePermissionChecker == PackageManager.PERMISSION_GRANTED && recordAudioPermissionChecker == PackageManager.PERMISSION_GRANTED) {
			return true;
		}
		else {
			if(cameraPermissionChecker != PackageManager.PERMISSION_GRANTED) {
				deniedPermissions.add(Manifest.permission.CAMERA);
			}

			if(externalStoragePermissionChecker != PackageManager.PERMISSION_GRANTED) {
				deniedPermissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
			}

			if(recordAudioPermissionChecker != PackageManager.PERMISSION_GRANTED) {
				deniedPermissions.add(Manifest.permission.RECORD_AUDIO);
			}
			return false;
		}
	}
}
