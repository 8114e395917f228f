/*
 * Shows a loading screen with cycling loading text and a rotating tip, then either an interstitial
 * ad or a built-in backup ad, and finally starts MainActivity; users who bought ad removal go
 * straight on. onCreate picks the path: on the interstitial path the ad loads while a timeout
 * timer stands ready to fall back to the backup ad; on the other path a timer shows the backup ad
 * after the minimum time. The load callbacks hold either ad back until the minimum loading time
 * has passed since startTime. Timer tasks re-post their work with runOnUiThread, and the ad tasks
 * act only while the activity is resumed.
 */
package com.torvelor.unicornonscreen;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torvelor.unicornonscreen.billing.BillingManager;
import com.torvelor.unicornonscreen.apps.AdHelper;
import com.torvelor.unicornonscreen.gdpr.GDPRCheckActivity;
import com.torvelor.unicornonscreen.houseads.HouseAds_InterstitialActivity;
import com.mopub.common.MoPub;
import com.mopub.common.SdkConfiguration;
import com.mopub.common.SdkInitializationListener;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;

import java.util.Timer;
import java.util.TimerTask;

public class LoadingActivity extends Activity implements MoPubInterstitial.InterstitialAdListener {
	
	private AdHelper adHelper;
	private Resources resources;
	private TextView loadingText, tipText;
	private View backupAdView;

	/**
	 * True when the backup ad is used instead of an interstitial: below JellyBean, when AdHelper
	 * refuses, when consent was declined, or when the load throws on API 17.
	 */
	private boolean useBackupAd;
	
	private MoPubInterstitial interstitial;
	
	String[] loadingTexts;
	String[] tips;
	String[] backupAdPackages;
	String[] backupAdPackagesSamsung;
	int dotsChangeTime;
	int maxLoadingTime;
	int minLoadingTime;
	/**
	 * Set once the backup ad is on screen; it blocks a second showing and lets the back key leave
	 * for MainActivity.
	 */
	boolean backupAdShown;
	private boolean resumed;
	Timer textTimer, maxTimer, interstitialTimer, backupAdTimer;
	private int backupAdIndex;
	private long startTime;
	
	/**
	 * Stays true until an ad is shown; onPause turns a still-pending ad into pendingLaunch, so
	 * MainActivity starts on the next resume.
	 */
	boolean backupAdPending = true;
	private boolean pendingLaunch;
	boolean isTablet = false;
	
	/**
	 * unicornRemoved is used up in onResume to stop UnicornService once, while unicornRemovedExtra
	 * keeps the value so launchMainActivity can pass it on.
	 */
	boolean unicornRemoved = false, unicornRemovedExtra = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Runs before the purchase check, so the removal flag still reaches MainActivity when the
		// loading screen is skipped.
		unicornRemoved = checkUnicornRemoved();
		unicornRemovedExtra = unicornRemoved;
		
		if (BillingManager.isAdsPurchased(this)) {
			launchMainActivity();
			finish();
			return;
		}
		
		setContentView(R.layout.activity_loading);
		initMoPub();

		resources = getResources();
		
		adHelper = AdHelper.getInstance(this);
		isTablet = AdHelper.getSmallestWidth(this) >= 600;
		if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN && adHelper.canShowInterstitial(this) && GDPRCheckActivity.getConsentAnswer(this) != GDPRCheckActivity.ANSWER_DECLINED)
			useBackupAd = false;
		else useBackupAd = true;

		if (!useBackupAd) {
			interstitial = new MoPubInterstitial(this, resources.getString(isTablet ? R.string.mopub_interstitial_tablet_id : R.string.mopub_interstitial_phone_id));
			interstitial.setInterstitialAdListener(this);
			// On API 17 only, any Throwable from load switches this launch to the backup ad
			// instead of ending the activity.
			if (Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
				try {
					interstitial.load();
				}
				catch (Throwable t) {
					useBackupAd = true;
				}
			}
			else interstitial.load();
		}

		backupAdView = findViewById(R.id.view_backUp);
		
		loadingTexts = resources.getStringArray(R.array.loading_txt);
		tips = resources.getStringArray(R.array.loading_tips);
		backupAdPackages = resources.getStringArray(R.array.loading_backupad_packages);
		backupAdPackagesSamsung = resources.getStringArray(R.array.loading_backupad_packages_samsung);
		dotsChangeTime = resources.getInteger(R.integer.loadingScreen_DotsChangeTimeInMs);
		maxLoadingTime = resources.getInteger(R.integer.loadingScreen_MaxTimeToDiplayLoading);
		minLoadingTime = resources.getInteger(R.integer.loadingScreen_MinTimeToDiplayLoading);
		
		loadingText = (TextView) findViewById(R.id.txt_loading);
		tipText = (TextView) findViewById(R.id.txt_tip);
		
		int tipIndex = AppPrefs.rotateTipCounter(this, tips.length);
		tipText.setText(tips[tipIndex]);

		// Backup path: the backup ad appears after minLoadingTime. Interstitial path: TimeoutTask
		// falls back after maxLoadingTime unless a load callback cancels it first, and startTime
		// is the reference for the callbacks' minimum-time check.
		if (useBackupAd) {
			backupAdTimer = new Timer();
			backupAdTimer.schedule(new BackupAdTask(), minLoadingTime);
		}
		else {
			maxTimer = new Timer();
			maxTimer.schedule(new TimeoutTask(), maxLoadingTime);
			startTime = System.currentTimeMillis();
		}
		
		backupAdPending = true;
	}
	private void initMoPub() {
        // Initializes the MoPub SDK once per process with the banner phone ad unit id; the
        // finished callback is empty, so loading does not wait for it.
        if (!MoPub.isSdkInitialized()) {
            final SdkConfiguration sdkConfiguration = new SdkConfiguration.Builder(getString(R.string.mopub_banner_phone_id)).build();
            MoPub.initializeSdk(this, sdkConfiguration, new SdkInitializationListener() {
                @Override
                public void onInitializationFinished() {
                }
            });
        }
    }
	
	/**
	 * Reads and clears the pressed-start flag, so it counts for one launch only; returns true when
	 * either that flag or the removeUnicorn extra is set. The extra is the one put on
	 * UnicornService's notification intent.
	 */
	private boolean checkUnicornRemoved() {
		boolean pressedStart = AppPrefs.isPressedStart(this);
		if (pressedStart) AppPrefs.setPressedStart(this, false);
		
		Bundle extras = this.getIntent().getExtras();
		boolean hasExtra = extras != null && extras.getBoolean("com.torvelor.loading.removeUnicorn");
		return pressedStart || hasExtra;
	}

	@Override
	protected void onStart() {
		super.onStart();
		// A new Timer on each start, because onStop cancels the old one and a cancelled Timer
		// cannot be scheduled again. The text changes every dotsChangeTime ms, starting one
		// interval after start.
		textTimer = new Timer();
		textTimer.schedule(new LoadingTextTask(), dotsChangeTime, dotsChangeTime);
	}
	@Override
	protected void onResume() {
		super.onResume();
		resumed = true;
		// Stops the overlay service only on the first resume after the activity was opened to
		// remove the unicorn.
		if (unicornRemoved) {
			unicornRemoved = false;
			stopService(new Intent(this, UnicornService.class));
		}
		if (pendingLaunch) launchMainActivity();
	}
	@Override
	protected void onPause() {
		resumed = false;
		// If the user leaves before any ad appears, they go straight to MainActivity on return
		// instead of seeing a late ad.
		if (backupAdPending) {
			pendingLaunch = true;
			backupAdPending = false;
		}
		super.onPause();
	}
	@Override
	protected void onStop() {
		if (textTimer != null) textTimer.cancel();
		super.onStop();
	}
	@Override
	protected void onDestroy() {
		// Cancels the timers so their pending tasks do not run against a destroyed activity.
		if (maxTimer != null) maxTimer.cancel();
		if (backupAdTimer != null) backupAdTimer.cancel();
		if (interstitialTimer != null) interstitialTimer.cancel();
		if (interstitial != null) {
			interstitial.destroy();
		}
		super.onDestroy();
	}
	@Override
	public void onBackPressed() {
		// The back key does nothing until the backup ad is shown, so the loading screen cannot be
		// dismissed early.
		if (backupAdShown) launchMainActivity();
	}
	
	
	private void launchMainActivity() {
		Intent intent = new Intent(this, MainActivity.class);
		// CLEAR_TASK together with NEW_TASK clears this activity from the task from Honeycomb on;
		// older versions need the explicit finish below.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
		if (unicornRemovedExtra) intent.putExtra("com.torvelor.main.UnicornWasRemoved", true);
		startActivity(intent);
		if (Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) finish();
	}
	public void onClickBackUpAd(View v) {
		// Both package arrays are read at backupAdIndex, so they must be the same length.
		adHelper.openStorePage(this, backupAdPackages[backupAdIndex], backupAdPackagesSamsung[backupAdIndex]);
	}
	public void onClickExitBackUpAd(View v) {
		launchMainActivity();
	}
	/**
	 * A ready interstitial still wins here. Otherwise the next backup ad is taken from a rotation
	 * stored in preferences, skipping apps that are already installed; its image is shown with a
	 * placed close button, and the following index is saved.
	 */
	private void showBackupAd() {
		if (backupAdShown) return;

		if (interstitial != null && interstitial.isReady()) {
			showInterstitial();
		}
		else {
			backupAdShown = true;
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			backupAdIndex = prefs.getInt("loading.backupadindex", 0);
			
			// Skip backup ads whose app is already installed
			for (int i = backupAdPackages.length - 1; i > 0; i--) {
				if (AdHelper.isPackageInstalled(backupAdPackages[backupAdIndex], this)) {
					backupAdIndex++;
					if (backupAdIndex > backupAdPackages.length - 1) backupAdIndex = 0;
				} else break;
			}
			
			ImageView iv = (ImageView) backupAdView.findViewById(R.id.iv_backup_ad);
			// The drawable is found by name, the prefix followed by the index, so each index needs
			// a drawable with that name.
			int imageRes = resources.getIdentifier(resources.getString(R.string.loadingScreen_backupad_res_prefix) + backupAdIndex, "drawable", getPackageName());
			iv.setImageResource(imageRes);
			final ImageView ib = (ImageView) findViewById(R.id.image_closebutton);
			
			Rect imgBounds = adHelper.getDrawableBounds(LoadingActivity.this, imageRes);
			positionCloseButton(iv, ib, imgBounds);
			
			SharedPreferences.Editor editor = prefs.edit();
			// Saves the index after the ad just shown, wrapping to 0, so the next launch starts
			// from the next ad.
			int newIndex = backupAdIndex+1;
			if (newIndex > backupAdPackages.length - 1) newIndex = 0;
			editor.putInt("loading.backupadindex", newIndex);
			editor.commit();
			
			backupAdView.setVisibility(View.VISIBLE);
		}
		backupAdPending = false;
	}
	/**
	 * Holds the last left, top, width and height used to place the close button; MIN_VALUE means
	 * it has not been placed yet. The button is placed again only when the width or height
	 * changes.
	 */
	private int[] backupAdBounds = {Integer.MIN_VALUE,Integer.MIN_VALUE,Integer.MIN_VALUE,Integer.MIN_VALUE};
	private void positionCloseButton(ImageView iv, final ImageView ib, Rect imgBounds) {
		// The cached size stays unless the image view holds a bitmap, in which case the view's
		// current size is used.
		int left = iv.getLeft(), top = iv.getTop(), width = backupAdBounds[2], height = backupAdBounds[3];
		if (iv.getDrawable() != null && ((BitmapDrawable)iv.getDrawable()).getBitmap() != null) {
			width = iv.getWidth();
			height = iv.getHeight();
		}
		if (backupAdBounds[2] != width || backupAdBounds[3] != height) {
			backupAdBounds[0] = left;
			backupAdBounds[1] = top;
			backupAdBounds[2] = width;
			backupAdBounds[3] = height;
			
			// The image is fitted inside the view with its aspect ratio kept: the smaller scale
			// wins and the other axis is centered. For a 400x600 view and a 200x200 image, wdiff
			// is 2 and hdiff is 3, so finalHeight is 400 and yOffset is (600-400)/2 = 100.
			float wdiff = (float) backupAdBounds[2] / imgBounds.width();
			float hdiff = (float) backupAdBounds[3] / imgBounds.height();
			
			float xOffset=0, yOffset=0;
			
			float finalWidth = width;
			float finalHeight = height;
			
			if (wdiff < hdiff) {
				finalHeight = imgBounds.height() * wdiff;
				yOffset = (backupAdBounds[3] - finalHeight) / 2.f;
			}
			else if (wdiff > hdiff) {
				finalWidth = imgBounds.width() * hdiff;
				xOffset = (backupAdBounds[2] - finalWidth) / 2.f;
			}
			
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) ib.getLayoutParams();
			// Puts the button's center at a fraction, set for each ad, of the fitted image, then
			// moves it back by half the button's size so its center rather than its corner lands
			// there.
			params.leftMargin = (int) xOffset + backupAdBounds[0] + (int) (finalWidth * HouseAds_InterstitialActivity.closeButtonRatios[backupAdIndex][0]) - params.width / 2;
			params.topMargin = (int) yOffset + backupAdBounds[1] + (int) (finalHeight * HouseAds_InterstitialActivity.closeButtonRatios[backupAdIndex][1]) - params.height / 2;
			
			// Keeps the button inside its parent. Right and bottom are clamped first, then left
			// and top, so a button larger than the parent ends up at 0.
			if (params.leftMargin + params.width > ((View)ib.getParent()).getWidth()) params.leftMargin = ((View)ib.getParent()).getWidth() - params.width;
			if (params.leftMargin < 0) params.leftMargin = 0;
			if (params.topMargin + params.height > ((View)ib.getParent()).getHeight()) params.topMargin = ((View)ib.getParent()).getHeight() - params.height;
			if (params.topMargin < 0) params.topMargin = 0;
			
			ib.setLayoutParams(params);
		}
	}
	class BackupAdTask extends TimerTask {
		@Override
		public void run() {
			if (resumed) runOnUiThread(new Runnable() {
				@Override
				public void run() {
					showBackupAd();
				}
			});
		}
	}
	private void showInterstitial() {
		interstitial.show();
		backupAdPending = false;
	}
	class InterstitialTask extends TimerTask {
		@Override
		public void run() {
			if (resumed) runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// The interstitial may no longer be ready when the delay ends, so the backup
					// ad is the fallback.
					if (interstitial != null && interstitial.isReady()) showInterstitial();
					else showBackupAd();
				}
			});
		}
	}
	class TimeoutTask extends TimerTask {
		@Override
		public void run() {
			if (resumed) runOnUiThread(new Runnable() {
				@Override
				public void run() {
					showBackupAd();
				}
			});
		}
	}

	@Override
	public void onInterstitialLoaded(MoPubInterstitial interstitial) {
		// Ignored once the backup ad is showing. A ready ad cancels the timeout, then shows at
		// once if the minimum time has passed, or after the time left. With a 3000 ms minimum and
		// a load at 1200 ms, InterstitialTask runs 1800 ms later.
		if (!backupAdShown) {
			if (this.interstitial.isReady()) {
				maxTimer.cancel();
				long elapsed = System.currentTimeMillis() - startTime;
				if (elapsed < minLoadingTime) {
					interstitialTimer = new Timer();
					interstitialTimer.schedule(new InterstitialTask(), minLoadingTime - elapsed);
				}
				else if (resumed) showInterstitial();
			}
			else onInterstitialFailed(interstitial, MoPubErrorCode.UNSPECIFIED);
		}
	}
	@Override
	public void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode) {
		// Uses the same minimum-time rule as a successful load, but leads to the backup ad.
		maxTimer.cancel();
		long elapsed = System.currentTimeMillis() - startTime;
		if (elapsed < minLoadingTime) {
			backupAdTimer = new Timer();
			backupAdTimer.schedule(new BackupAdTask(), minLoadingTime - elapsed);
		}
		else if (resumed) showBackupAd();
	}
	@Override
	public void onInterstitialShown(MoPubInterstitial interstitial) {}
	@Override
	public void onInterstitialClicked(MoPubInterstitial interstitial) {}
	/**
	 * Closing the interstitial ends the loading flow.
	 */
	@Override
	public void onInterstitialDismissed(MoPubInterstitial interstitial) {
		launchMainActivity();
	}
	
	class LoadingTextTask extends TimerTask {
		/**
		 * Starts at -1 so the first tick shows entry 0, and wraps back to 0 after the last entry.
		 */
		private int textIndex = -1;

		@Override
		public void run() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					textIndex++;
					if (textIndex > loadingTexts.length - 1) textIndex = 0;
					loadingText.setText(loadingTexts[textIndex]);
				}
			});
		}
	}
}
