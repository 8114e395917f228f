/*
 * Gets the draw-over-other-apps permission and, once it is granted, starts UnicornService with the
 * saved settings and closes. onResume sends the user to the system overlay settings unless it is
 * coming back from them. onActivityResult then checks the permission again, and if it was refused
 * a dialog offers to ask again or quit.
 */
package com.torvelor.unicornonscreen;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;

public class PermissionCheck extends Activity {
	
	/**
	 * Set when the settings screen opens, so the onResume that follows the return does not open it
	 * again; onActivityResult does the check instead.
	 */
	boolean awaitingSettingsResult = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_permissioncheck);
	}
	@Override
	protected void onResume() {
		super.onResume();
		
		if (!awaitingSettingsResult) requestOverlayPermission();
		else awaitingSettingsResult = false;
	}
	@TargetApi(Build.VERSION_CODES.M)
	private void requestOverlayPermission() {
		if (!Settings.canDrawOverlays(this)) {
			awaitingSettingsResult = true;
			startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName())), 546);
		}
		else onPermissionGranted();
	}
	@TargetApi(Build.VERSION_CODES.M)
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 546) {
			// On Android O and later the check waits 500 ms, giving the new setting time to take
			// effect before canDrawOverlays is read.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						verifyOverlayPermission();
					}
				}, 500);
			}
			else verifyOverlayPermission();
		}
	}
	@TargetApi(Build.VERSION_CODES.M)
	private void verifyOverlayPermission() {
		// Id 3 is the only dialog that onCreateDialog builds; any other id gives null.
		if (!Settings.canDrawOverlays(this)) showDialog(3);
		else onPermissionGranted();
	}
	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		switch (id) {
		case 3:
			builder.setTitle(R.string.unicornpermission_title);
			builder.setIcon(android.R.drawable.ic_dialog_alert);
			builder.setMessage(R.string.unicornpermission_msg);
			builder.setPositiveButton(R.string.unicornpermission_again, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					requestOverlayPermission();
				}
			});
			builder.setNegativeButton(R.string.unicornpermission_cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			});
			return builder.create();
		default:
			return null;
		}
	}

	private void onPermissionGranted() {
		AppPrefs.markRunAtLeastOnce(this);
		startUnicornService();
	}
	private void startUnicornService() {
		Intent service = new Intent(this, UnicornService.class);
		// Sends a delay index and time of 0, where UnicornService's own defaults are 2 and 5.
		service.putExtra("bundle.delay.index", 0);
		service.putExtra("bundle.delay.time", 0);
		service.putExtra("bundle.transparent.icon", AppPrefs.isTransparentIcon(this));
		service.putExtra("bundle.unicornonscreen_edge", AppPrefs.getEdge(this));
		service.putExtra("bundle.unicornonscreen_size", AppPrefs.getUnicornSize(this));
		service.putExtra("bundle.unicornonscreen_sound", AppPrefs.isSound(this));
		service.putExtra("bundle.unicornonscreen_speed", AppPrefs.getUnicornSpeed(this));
		service.putExtra("bundle.unicorn_mode", AppPrefs.getMode(this));
		startService(service);
		// The next LoadingActivity reads and clears this flag, stops UnicornService on resume, and
		// tells MainActivity the unicorn was removed.
		AppPrefs.setPressedStart(this, true);
		finish();
	}
}
