/*
 * A started service that draws the unicorn in a full-screen overlay window that takes no touches,
 * and stays in the foreground with an ongoing notification. Each start command loads settings from
 * the intent extras and posts message 1 (start) or 0 (remove) to a handler on its own background
 * thread, so overlay work runs there in order. Message 1 either checks the overlay permission
 * first or goes straight to the notification and overlay. Message 0 stops the drawing thread,
 * removes the window and leaves the foreground. Tapping the notification opens LoadingActivity
 * with the remove flag, and that activity stops this service.
 */
package com.torvelor.unicornonscreen;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.view.LayoutInflater;
import android.view.WindowManager;
import android.widget.RelativeLayout;

public class UnicornService extends Service {
	Notification notification = null;
	/**
	 * Static, so it outlives a single service instance; non-null means an overlay window is
	 * attached, and both add and remove check it before acting.
	 */
	private static RelativeLayout overlayView;
	FieldSurfaceView surfaceView;
	
	private Looper looper;
	private ServiceHandler handler;
	
	/**
	 * Start values until a command brings extras; a key missing from a bundle gets the
	 * loadSettings default, which for sound is true, unlike this class's field default.
	 */
	private int delayIndex = 2;
	private int delayTime = 5;
	private boolean transparentIcon = false;
	private int edgePosition = 0;
	private int unicornSize = 0;
	private boolean soundEnabled = false;
	private boolean stopOnFinish = false;
	private int speed = 4;
	private int unicornMode = 0;
	
	private boolean checkPermissions = false;
	
	private void startUnicorn() {
		showForegroundNotification();
		addOverlay();
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		HandlerThread thread = new HandlerThread("ServiceThread", Process.THREAD_PRIORITY_DEFAULT);
		thread.start();
		
		looper = thread.getLooper();
		handler = new ServiceHandler(looper);
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	@Override
	public void onDestroy() {
		// Removal is queued rather than done at once; the looper quits once it has run it.
		handler.sendEmptyMessage(0);
		looper.quitSafely();
		super.onDestroy();
	}
	
	/**
	 * Stops the drawing thread before detaching the window. overlayView is cleared even when
	 * removeView throws, so a later add builds a fresh window.
	 */
	public synchronized void removeOverlay() {
		if (overlayView != null) {
			surfaceView = (FieldSurfaceView) overlayView.findViewById(R.id.view_Scan);
			if (surfaceView != null) surfaceView.stopDrawingThread();
			overlayView.removeAllViews();
			try {
				((WindowManager)getSystemService(WINDOW_SERVICE)).removeView(overlayView);
			}
			catch (Exception e) {
				overlayView = null;
			}
			overlayView = null;
		}
		stopForeground(true);
	}
	private void loadSettings(Bundle bundle) {
		delayIndex = bundle.getInt("bundle.delay.index", 2);
		delayTime = bundle.getInt("bundle.delay.time", 5);
		transparentIcon = bundle.getBoolean("bundle.transparent.icon", false);
		edgePosition = bundle.getInt("bundle.unicornonscreen_edge", 0);
		unicornSize = bundle.getInt("bundle.unicornonscreen_size", 0);
		soundEnabled = bundle.getBoolean("bundle.unicornonscreen_sound", true);
		// When bundle.stop_service is true, the command is a stop request.
		stopOnFinish = bundle.getBoolean("bundle.stop_service", false);
		speed = bundle.getInt("bundle.unicornonscreen_speed", 4);
		unicornMode = bundle.getInt("bundle.unicorn_mode", 0);
		
		// When set, the start message checks the overlay permission before adding the overlay.
		checkPermissions = bundle.getBoolean("bundle.check_permissions", false);
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent, as on a sticky restart, or an intent without extras keeps the settings
		// from the previous command.
		if (intent != null) {
			Bundle bundle = intent.getExtras();
			if (bundle != null) {
				loadSettings(bundle);
			}
		}
		// Stop requests return NOT_STICKY so the system does not recreate the service; start
		// requests return STICKY so it is restarted after being killed.
		if (stopOnFinish) {
			handler.sendEmptyMessage(0);
			return START_NOT_STICKY;
		}
		else {
			handler.sendEmptyMessage(1);
			return START_STICKY;
		}
	}
	private final class ServiceHandler extends Handler{

		public ServiceHandler(Looper looper) {
			super(looper);
		}
		@Override
		public void handleMessage(Message msg) {
			DebugLog.log("Service: handleMessage() msg=" + msg+ " (" + (msg.what == 1 ? "start job" : "stop service"));
			// Any value other than 1, including the 0 that onDestroy sends, removes the overlay.
			if (msg.what == 1) {
				if (checkPermissions) startOrRequestPermission();
				else startUnicorn();
			}
			else {
				removeOverlay();
			}
		}
	}
	private void showForegroundNotification() {
		NotificationCompat.Builder mBuilder = null;
		String CHANNEL = "miscellaneous";
		// From Android O a notification needs a channel; earlier versions pass the channel id but
		// do not use it.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
			CHANNEL = createNotificationChannel();
		}
		mBuilder = new NotificationCompat.Builder(this, CHANNEL);
		mBuilder.setSmallIcon(transparentIcon ? R.drawable.transparent_icon : notificationIcon());
		mBuilder.setContentTitle(getResources().getString(R.string.app_name));
		mBuilder.setContentText(getResources().getString(R.string.removeunicorn_msg));
		// The removeUnicorn extra makes LoadingActivity stop this service when it resumes.
		Intent intent = new Intent(this, LoadingActivity.class);
		intent.setAction("someactionbugfix");
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.putExtra("com.torvelor.loading.removeUnicorn", true);
		mBuilder.setContentIntent(PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
		mBuilder.setOngoing(true);
		notification = mBuilder.build();
		notification.flags |= Notification.FLAG_FOREGROUND_SERVICE;
		// The notification stays until stopForeground(true) in removeOverlay takes it away.
		startForeground(128, notification);
	}
	private String createNotificationChannel() {
		String CHANNEL_ID = "animal_channel";
		CharSequence name = "Unicorn Channel";
		// Creating a channel whose id already exists does not change its importance, so changing
		// this value only affects devices where the channel is new.
		int importance = NotificationManager.IMPORTANCE_HIGH;
		NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, importance);
		NotificationManager mNotificationManager =
            (NotificationManager) getSystemService(NOTIFICATION_SERVICE);;
		mNotificationManager.createNotificationChannel(mChannel);
		return mChannel.getId();
	}
	private int notificationIcon() {
		// From Lollipop the small icon is the dedicated notification drawable; earlier versions
		// use the launcher icon.
		boolean atLeastLollipop = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP;
		return atLeastLollipop ?  R.drawable.icon_notification : R.mipmap.ic_launcher;
	}
	
	private synchronized void addOverlay() {
		if (overlayView == null) {
			// Overlays need TYPE_APPLICATION_OVERLAY from Android O; older versions use
			// TYPE_SYSTEM_OVERLAY.
			int overlayParam = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY;
			// Full screen, never focused and never touched, so input passes to the apps
			// underneath; TRANSLUCENT lets unpainted areas show through.
			WindowManager.LayoutParams params = new WindowManager.LayoutParams(
					WindowManager.LayoutParams.MATCH_PARENT, 
					WindowManager.LayoutParams.MATCH_PARENT,
					overlayParam,
					WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
					WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
					WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
					PixelFormat.TRANSLUCENT);
			params.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_BEHIND;
			overlayView = (RelativeLayout)((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.activity_unicorn, null);
			surfaceView = (FieldSurfaceView) overlayView.findViewById(R.id.view_Scan);
			// All settings go to the surface view before the window is added.
			surfaceView.setStartMode(delayIndex, delayTime);
			surfaceView.setSound(soundEnabled);
			surfaceView.setUnicornEdge(edgePosition);
			surfaceView.setUnicornSize(unicornSize);
			surfaceView.setUnicornSpeed(speed);
			surfaceView.setUnicornMode(unicornMode);
			((WindowManager)getSystemService(WINDOW_SERVICE)).addView(overlayView, params);
		}
	}
	@TargetApi(Build.VERSION_CODES.M)
	private void startOrRequestPermission() {
		// Before M the permission comes with the install, so only M and later need the check.
		// Without the permission the service opens PermissionCheck and stops itself, and
		// PermissionCheck starts it again once the permission is granted.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this)) {
			Intent dialog = new Intent(this, PermissionCheck.class);
			// A service has no task of its own: without NEW_TASK startActivity throws here.
			dialog.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(dialog);
			stopSelf();
		}
		else {
			startUnicorn();
		}
	}
}
