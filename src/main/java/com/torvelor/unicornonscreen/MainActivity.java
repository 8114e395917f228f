/*
 * Runs the app's main menu, which holds three pages in a ViewAnimator: child 0 is the menu, 1 is
 * the settings and 2 is the top-apps list. The Start button checks the overlay permission, may
 * show a rate prompt, and then starts UnicornService with every setting as an intent extra and
 * closes the menu. Billing callbacks switch the ads UI on or off. When the activity is not
 * visible, those changes are stored in static flags and applied in onResume or after the loading
 * timeout. A loading cover hides the menu until the banner loads, fails, or a timer expires. A
 * background thread shakes a random top-app icon every five seconds.
 */
package com.torvelor.unicornonscreen;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.ViewAnimator;

import com.torvelor.unicornonscreen.billing.BillingCallback;
import com.torvelor.unicornonscreen.billing.BillingManager;
import com.torvelor.unicornonscreen.gdpr.GDPRCheckActivity;
import com.torvelor.unicornonscreen.houseads.HouseAdsBanner;
import com.torvelor.unicornonscreen.apps.AdHelper;
import com.torvelor.unicornonscreen.apps.AppCatalog;
import com.torvelor.unicornonscreen.apps.AppInfo;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubView;

import java.util.Locale;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The activity is its own billing callback and banner listener, so purchase, connection and banner
 * load events all arrive as methods of this class.
 */
public class MainActivity extends Activity
        implements
        BillingCallback,
        HouseAdsBanner.HouseAdsBannerListener {
    /**
     * Pages are picked by child index: 0 is the main menu, 1 is settings and 2 is top apps.
     * onBackPressed treats any index above 0 as a subpage.
     */
    ViewAnimator viewAnimator;
    /**
     * Covers the menu while the banner loads. It is hidden by onLoaded, onFailed or
     * LoadingTimeoutTask, whichever runs first.
     */
    private RelativeLayout loadingLayout;
    /**
     * A new Timer is created on each onResume that shows the loading cover. It is cancelled in
     * onPause and in both banner callbacks so a stale timeout does not fire.
     */
    Timer loadingTimer;

    /**
     * The four slide animations are null until loadAnimations first runs, which happens when
     * settings or top apps is opened.
     */
    Animation inFromLeft, outToRight, inFromRight, outToLeft;
    /**
     * When true, every page transition slides in the mirrored direction.
     */
    boolean isArabicLayout;

    private BillingManager billing;

    /**
     * View ids of the top-app icons. AppCatalog fills them and IconShakeThread picks one at
     * random, so the random range equals this array's length, which is 4.
     */
    private final int[] topAppIds = {
            R.id.topapps_0,
            R.id.topapps_1,
            R.id.topapps_2,
            R.id.topapps_3,
    };

    /**
     * True only between onResume and onPause. Ad UI changes and prize updates that arrive while it
     * is false are deferred instead of touching views.
     */
    boolean isVisible = false;
    /**
     * Set once the banner has either loaded or failed, so later onResume calls skip the loading
     * cover.
     */
    boolean bannerFinished = false;
    boolean isTablet = false;
    /**
     * Comes from the launching intent's extras. It is cleared after the remove-ads offer is shown,
     * so one launch gives at most one offer.
     */
    boolean unicornWasRemoved = false;
    /**
     * Makes setupSettings attach its listeners and initial values only on the first visit to the
     * settings page.
     */
    boolean settingsInitialized = false;
    /**
     * Keeps initBanner from setting the ad unit and calling loadAd more than once, even though
     * both onCreate and showAdsUi call it.
     */
    boolean bannerInitialized = false;
    private Button consentButton;
    private boolean pendingFlag = false;
    /**
     * These are static, so they are shared by every instance and survive activity recreation.
     * Billing callbacks set them while the menu is hidden, and onResume or LoadingTimeoutTask
     * consumes and clears them.
     */
    static boolean removeAdsOnResume, showAdsOnResume, pendingHideButton,
            pendingPrizeUpdate;

    Resources resources;

    AdHelper linkLauncher;

    private HouseAdsBanner bannerAds;

    /**
     * Counts consecutive invalid custom delays. It is reset after a valid parse or after the third
     * failure restores the default.
     */
    private int wrongDelayCount = 0;

    IconShakeThread iconThread;
    /**
     * Volatile because the UI thread writes it while IconShakeThread reads it as its loop
     * condition.
     */
    private volatile boolean iconThreadRunning = true;
    /**
     * Handler() binds to the Looper of the thread that builds the activity, the main thread, so
     * the icon thread's posted runnables run where views may be touched.
     */
    Handler uiHandler;

    private Button removeAdsButton;

    EditText customDelayEditText;

    /**
     * The stored delay value is an index into this array. Index 3 is the custom delay, which
     * startUnicornService parses from the text field.
     */
    public static final int[] delayRadioIds = { R.id.rg_immediately, R.id.rg_5sec,
            R.id.rg_10sec, R.id.rg_custom };
    /**
     * The stored mode value is an index into this array, in the same order as the radio buttons.
     */
    public static final int[] modeRadioIds = { R.id.rg_mode_walk, R.id.rg_mode_mix,
            R.id.rg_mode_stand };

    ListView topAppsList;

    public MainActivity() {
        // Created here so it exists before any thread is started in onResume.
        uiHandler = new Handler();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // If Start was pressed earlier, the menu hands over to LoadingActivity in a new cleared
        // task and finishes itself. startUnicornService sets that flag.
        if (shouldShowLoading()) {
            Intent intent = new Intent(this, LoadingActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
        }

        resources = getResources();

        // Read from this launch's intent extras, and tested later in onResume for the remove-ads
        // offer.
        unicornWasRemoved = wasUnicornRemoved();

        setContentView(R.layout.activity_main);

        // A 7 inch tablet is about 600 dps in width
        isTablet = AdHelper.getScreenWidthDp(this) >= 600;
        // Only the exact resource string "true" selects the mirrored slide directions. Any other
        // value keeps the default direction.
        isArabicLayout = resources.getString(R.string.isArabicLayout)
                .compareTo("true") == 0;
        removeAdsButton = (Button) findViewById(R.id.button_removeAds);

        // The ad banner is only loaded while ads have not been removed
        final boolean isRemoved = BillingManager.isAdsPurchased(this);
        loadingLayout = findViewById(R.id.layout_loading);

        bannerAds = new HouseAdsBanner(this);
        // On platforms older than Jelly Bean, or after the purchase, the banner placement is
        // hidden and loadAd is never called here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && !isRemoved) {
            initBanner();
        } else {
            bannerAds.setPlacementVisibility(View.GONE);
        }

        linkLauncher = AdHelper.getInstance(this);

        customDelayEditText = (EditText) findViewById(R.id.ed_delay_custom);
        // Shows the stored custom delay. startUnicornService reads this field back when the custom
        // delay option is selected.
        customDelayEditText.setText(""
                + AppPrefs.getCustomDelay(this));

        viewAnimator = findViewById(R.id.viewAnimator);

        AppCatalog.setupTopAppIcons(this, topAppIds);

        // Stops the overlay service when the menu opens, so it runs only between Start and the
        // next time the menu is shown.
        stopUnicornService();
        consentButton = (Button) findViewById(R.id.button_consent);

        // Connection results arrive later through onConnected or onConnectedError on this
        // activity.
        billing = BillingManager.getInstance(this, this);
        billing.connect();

        // isVisible is still false during onCreate, so this only sets removeAdsOnResume. The views
        // are actually hidden by the check in onResume or in the loading timeout.
        if (isRemoved) {
            removeAdsUi();
        }

        // Shows a prize that is already cached. Because the activity is not visible yet,
        // onPrizeUpdate only sets pendingPrizeUpdate, and onResume applies it.
        String prize = billing.getPrize();
        if (prize != null) {
            onPrizeUpdate(prize);
        }

        // Hides the Facebook and Twitter buttons whenever the default locale's language starts
        // with "zh".
        if ("huawei".equals("huawei")
                && Locale.getDefault().getLanguage().startsWith("zh")) {
            findViewById(R.id.main_button_facebook).setVisibility(View.GONE);
            findViewById(R.id.main_button_twitter).setVisibility(View.GONE);
        }
    }

    private void initBanner() {
        // Picks the tablet or phone ad unit from isTablet, which onCreate sets for screens at
        // least 600 dp wide.
        if (bannerInitialized == false) {
            bannerAds
                    .setAdUnitId(getResources().getString(
                            isTablet ? R.string.mopub_banner_tablet_id
                                    : R.string.mopub_banner_phone_id));
            bannerAds.setListener(this);
            bannerAds.loadAd();
            bannerInitialized = true;
        }
    }

    private void stopUnicornService() {
        stopService(new Intent(this, UnicornService.class));
    }

    private boolean shouldShowLoading() {
        // True once Start has launched the service, which makes onCreate redirect to
        // LoadingActivity.
        return AppPrefs
                .isPressedStart(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        isVisible = true;
        boolean userWithoutAdsSeenUi = true;
        // Without a purchase and before the banner has finished, the cover is shown and a timeout
        // is scheduled. userWithoutAdsSeenUi is set to false so the deferred ad check waits for
        // LoadingTimeoutTask instead of running now.
        if (!bannerFinished && !BillingManager.isAdsPurchased(this)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                loadingLayout.setVisibility(View.VISIBLE);
                loadingTimer = new Timer();
                loadingTimer.schedule(
                        new LoadingTimeoutTask(),
                        getResources().getInteger(
                                R.integer.loadingScreen_inMainView_duration));
                userWithoutAdsSeenUi = false;
            } else {
                userWithoutAdsSeenUi = true;
            }
        } else {
            loadingLayout.setVisibility(View.INVISIBLE);
            userWithoutAdsSeenUi = true;
        }

        // The icons and the shake thread are restarted here because leaving the main page or
        // pausing stops them.
        AppCatalog.refreshTopAppIcons(this);
        startIconThread();

        // Logs the inputs of the remove-ads offer check below. 3600000 ms is one hour.
        DebugLog.log("[Billing] MainMenu.onResume: _animalWasRemoved="
                + unicornWasRemoved
                + " !Billing.isAdsRemoved(this) = "
                + !BillingManager.isAdsPurchased(this)
                + " Shared.getLastTimeDialogAdShown(this)="
                + (System.currentTimeMillis() - AppPrefs
                .getLastTimeRemoveAdsDialog(this)) + " > "
                + 3600000
                + " ? "
                + ((System.currentTimeMillis() - AppPrefs
                .getLastTimeRemoveAdsDialog(this)) > 3600000L));

        // The first run shows the info dialog once. Otherwise the remove-ads offer needs all of
        // these: launched with the removed extra, billing connected, no purchase, and more than an
        // hour since the last offer. For example, an offer 30 minutes ago gives 1800000, which is
        // not above 3600000, so it is skipped.
        if (AppPrefs.isFirstTimeAppRun(this)) {
            showDialog(4);
            AppPrefs.clearFirstTimeAppRun(this);
        } else if (unicornWasRemoved && billing.isConnected()
                && !BillingManager.isAdsPurchased(this)
                && (System.currentTimeMillis() - AppPrefs
                .getLastTimeRemoveAdsDialog(this)) > 3600000L) {
            unicornWasRemoved = false;
            showDialog(5);
            // Records the time so the one-hour gap is counted from this offer.
            AppPrefs.updateLastTimeRemoveAdsDialog(this);
        }

        // Applies the hide requested by onConnectedError while the activity was not visible.
        if (pendingHideButton) {
            pendingHideButton = false;
            removeAdsButton.setVisibility(View.GONE);
        }

        if (pendingPrizeUpdate) {
            pendingPrizeUpdate = false;
            // Reads the prize again from billing instead of from the deferred callback, so the
            // latest cached value is shown.
            updatePrizeButton(billing.getPrize());
        }

        DebugLog.log("[Billing] OnResume=" + userWithoutAdsSeenUi);
        // When no loading cover was scheduled, the deferred show or remove ads flags are applied
        // right away.
        if (userWithoutAdsSeenUi) {
            checkIfWeNeedToShowOrHideAds();
        }
    }

    @Override
    public void onPause() {

        super.onPause();
        isVisible = false;
        // Cancels the timeout so it cannot run while paused. onResume creates a new Timer if the
        // cover is needed again.
        if (loadingTimer != null) {
            loadingTimer.cancel();
        }
    }

    @Override
    protected void onDestroy() {

        // The banner is destroyed before super.onDestroy. The icon thread is stopped so it stops
        // posting to a finished activity.
        if (bannerAds != null) {
            bannerAds.destroy();
        }

        super.onDestroy();
        stopIconThread();
    }

    @Override
    public void onBackPressed() {
        // From settings or top apps, Back returns to the main page. Only on the main page does it
        // leave the activity.
        if (viewAnimator.getDisplayedChild() > 0) {
            onClickBackToMainMenu(null);
        } else {
            super.onBackPressed();
        }
    }

    /** Main menu button handlers */
    public void onClickInfo(View v) {
        // Shows dialog 4, the same info dialog shown on first run.
        showDialog(4);
    }

    public void onClickSettings(View v) {
        // setupSettings also loads the slide animations that the transition below uses. The shake
        // thread stops because the main icons are off screen.
        setupSettings();
        stopIconThread();
        // The remove-ads button is shown only when billing is connected and nothing has been
        // bought.
        if (billing.isConnected() && !BillingManager.isAdsPurchased(this)) {
            removeAdsButton.setVisibility(View.VISIBLE);
        } else {
            removeAdsButton.setVisibility(View.GONE);
        }

        // Forward moves slide in from the left in the mirrored layout and from the right
        // otherwise.
        if (isArabicLayout) {
            viewAnimator.setInAnimation(inFromLeft);
            viewAnimator.setOutAnimation(outToRight);
        } else {
            viewAnimator.setInAnimation(inFromRight);
            viewAnimator.setOutAnimation(outToLeft);
        }
        viewAnimator.setDisplayedChild(1);
    }

    public void onClickMoreApps(View v) {
        // loadTopApps also loads the slide animations that the transition below needs.
        loadTopApps();
        stopIconThread();
        if (isArabicLayout) {
            viewAnimator.setInAnimation(inFromLeft);
            viewAnimator.setOutAnimation(outToRight);
        } else {
            viewAnimator.setInAnimation(inFromRight);
            viewAnimator.setOutAnimation(outToLeft);
        }

        viewAnimator.setDisplayedChild(2);
    }

    /** Common button grid handlers */
    public void onClickBackToMainMenu(View v) {
        // The directions are the reverse of the forward moves. onBackPressed calls this with a
        // null view, which is not used.
        AppCatalog.refreshTopAppIcons(this);
        startIconThread();
        if (isArabicLayout) {
            viewAnimator.setInAnimation(inFromRight);
            viewAnimator.setOutAnimation(outToLeft);
        } else {
            viewAnimator.setInAnimation(inFromLeft);
            viewAnimator.setOutAnimation(outToRight);
        }

        viewAnimator.setDisplayedChild(0);
    }

    public void onClickFacebook(View v) {
        final String HttpFbUrl = resources.getString(R.string.facebook_www);
        try {
            // AdHelper builds the intent from the page id and the web URL. A missing handler
            // raises ActivityNotFoundException, which is caught so the tap does not crash.
            startActivity(AdHelper.getFacebookIntent(getPackageManager(), HttpFbUrl,
                    resources.getString(R.string.facebook_pageID)));
        } catch (ActivityNotFoundException e) {
            @SuppressWarnings("unused")
            final Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse(HttpFbUrl));
        }
    }

    public void onClickTwitter(View v) {
        AdHelper.openTwitter(this);
    }

    public void onClickShare(View v) {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        // Shares plain text made of the share string plus this package's store page address, built
        // from getPackageName().
        sendIntent.putExtra(
                Intent.EXTRA_TEXT,
                resources.getString(R.string.puppy_share)
                        + " https://play.google.com/store/apps/details?id="
                        + getPackageName());
        sendIntent.setType("text/plain");
        startActivity(sendIntent);
    }

    /** Method to load the Top Apps tab */
    private void loadTopApps() {
        // The list and its adapter are built again on every visit. appInfos is final so the click
        // listener can index it by row position.
        loadAnimations();

        final AppInfo[] appInfos = AppCatalog.getTopApps(this);

        topAppsList = (ListView) findViewById(R.id.listView_topApps);
        RowAdapter adapter = new RowAdapter(this, R.id.rowLayout, appInfos);
        topAppsList.setAdapter(adapter);
        topAppsList.setCacheColorHint(resources.getColor(R.color.mainmenu_back));
        topAppsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View v,
                                    int position, long arg3) {
                // A row with no package name opens the developer's app listing. Any other row
                // opens its store page with the package and an alternative package.
                if (appInfos[position].packageName == null) {
                    linkLauncher.showDeveloperApps(MainActivity.this, "Just4Fun");
                } else {
                    linkLauncher.openStorePage(MainActivity.this,
                            appInfos[position].packageName,
                            appInfos[position].altPackageName);
                }
            }
        });
    }

    private void loadAnimations() {
        // All four animations are assigned together, so checking one of them is enough to load
        // them only once.
        if (inFromLeft == null) {
            inFromLeft = AnimationUtils.loadAnimation(this,
                    android.R.anim.slide_in_left);
            outToRight = AnimationUtils.loadAnimation(this,
                    android.R.anim.slide_out_right);
            inFromRight = AnimationUtils.loadAnimation(this,
                    R.anim.slide_in_right);
            outToLeft = AnimationUtils.loadAnimation(this, R.anim.slide_out_left);
        }
    }

    /** Method to setup all needed actions for controls inside Settings tab */
    private void setupSettings() {
        loadAnimations();

        // Each control is first set from AppPrefs and then writes back to AppPrefs on change.
        // Later visits reuse these listeners.
        if (!settingsInitialized) {
            RadioGroup rg = (RadioGroup) findViewById(R.id.rg_group);
            // The stored delay must be 0 to 3, because it indexes delayRadioIds directly.
            rg.check(delayRadioIds[AppPrefs
                    .getDelay(this)]);
            rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    // Falls back to index 1 when the checked id is not in the array, for example
                    // -1 when the group is cleared.
                    int selectedId = 1;
                    for (int i = 0; i < delayRadioIds.length; i++) {
                        if (checkedId == delayRadioIds[i]) {
                            selectedId = i;
                            break;
                        }
                    }

                    AppPrefs.setDelay(MainActivity.this, selectedId);
                }
            });

            RadioGroup unicorngroup = (RadioGroup) findViewById(R.id.rg_unicorn_mode);
            unicorngroup.check(modeRadioIds[AppPrefs
                    .getMode(this)]);
            unicorngroup
                    .setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(RadioGroup group,
                                                     int checkedId) {
                            // Same lookup as the delay group: the mode index is the position in
                            // modeRadioIds, with 1 when nothing matches.
                            int selectedMode = 1;
                            for (int i = 0; i < modeRadioIds.length; i++) {
                                if (checkedId == modeRadioIds[i]) {
                                    selectedMode = i;
                                    break;
                                }
                            }

                            AppPrefs.setMode(MainActivity.this,
                                    selectedMode);
                        }
                    });

            CheckBox cb = (CheckBox) findViewById(R.id.checkbox_noticon);
            cb.setChecked(AppPrefs.isTransparentIcon(this));
            cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton cb,
                                             boolean isChecked) {
                    AppPrefs
                            .setTransparentIcon(MainActivity.this, isChecked);
                }
            });

            cb = (CheckBox) findViewById(R.id.checkbox_sound);
            cb.setChecked(AppPrefs.isSound(this));
            cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton cb,
                                             boolean isChecked) {
                    AppPrefs.setSound(MainActivity.this, isChecked);
                }
            });

            Spinner spinner = (Spinner) findViewById(R.id.mouse_edge);
            ArrayAdapter<CharSequence> _adapter = ArrayAdapter
                    .createFromResource(this, R.array.mouse_edge,
                            R.layout.spinner_item);
            _adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner.setAdapter(_adapter);
            // The spinner position is saved as the edge value, so the order of the mouse_edge
            // array defines the stored numbers.
            spinner.setSelection(AppPrefs
                    .getEdge(this));
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> arg0, View arg1,
                                           int pos, long arg3) {
                    AppPrefs.setEdge(MainActivity.this, pos);
                }

                @Override
                public void onNothingSelected(AdapterView<?> arg0) {
                    // Nothing to do
                }
            });

            final AnimalZoomPreview zoomPreview = findViewById(R.id.iv_zoomPreview);
            // The preview starts at the stored size, and the seek bar below starts at the same
            // value.
            zoomPreview.setZoom(AppPrefs
                    .getUnicornSize(this));
            SeekBar seekBar = (SeekBar) findViewById(R.id.sb_animalZoom);
            seekBar.setProgress(AppPrefs
                    .getUnicornSize(this));
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // The size is saved only when the finger lifts, while onProgressChanged
                    // updates the preview on every step.
                    AppPrefs.setUnicornSize(MainActivity.this,
                            seekBar.getProgress());
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    // Nothing to do
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress,
                                              boolean fromUser) {
                    zoomPreview.setZoom(progress);
                }
            });

            seekBar = (SeekBar) findViewById(R.id.sb_unicornspeed);
            seekBar.setProgress(AppPrefs
                    .getUnicornSpeed(this));
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // The speed is saved only when tracking stops. Progress changes during the
                    // drag are not saved.
                    AppPrefs.setUnicornSpeed(MainActivity.this,
                            seekBar.getProgress());
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    // Nothing to do
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress,
                                              boolean fromUser) {
                    // Nothing to do
                }
            });

            // The consent button appears only when consent is needed and ads are not bought. A tap
            // resets consent, finishes this activity and starts the app's launch intent again.
            if (GDPRCheckActivity.isConsentNeeded(this)
                    && !BillingManager.isAdsPurchased(this)) {
                consentButton = (Button) findViewById(R.id.button_consent);
                consentButton.setVisibility(View.VISIBLE);
                consentButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        GDPRCheckActivity.resetConsent(MainActivity.this);
                        Intent i = getBaseContext()
                                .getPackageManager()
                                .getLaunchIntentForPackage(
                                        getBaseContext().getPackageName());
                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        finish();
                        startActivity(i);
                    }
                });

            }

            settingsInitialized = true;
        }
    }

    public void onClickStart(View v) {
        // From Android M on, checkOverlayPermission may send the user to system settings before
        // showRateOrStart runs.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Drawing over other apps needs a runtime permission from Android M on
            checkOverlayPermission();
        } else {
            showRateOrStart();
        }
    }

    private void startUnicornService() {
        // Parse delay
        int delayIndex = AppPrefs.getDelay(this);
        if (delayIndex == 3) {
            final String text = customDelayEditText.getText().toString().trim();
            try {
                int value = Integer.parseInt(text);
                // Only whole numbers from 0 to 600 inclusive are stored. For example, "700" or
                // "abc" throws, is caught, and calls onDelayIncorrect, then returns without
                // starting the service.
                if (value < 0 || value > 600) {
                    throw new Exception();
                } else {
                    AppPrefs.setCustomDelay(this, value);
                }
            } catch (Exception e) {
                onDelayIncorrect();
                return;
            }
        }

        // A valid start clears the failure streak, so only consecutive errors count toward the
        // reset.
        wrongDelayCount = 0;

        // Pass settings for the Unicorn service
        Intent intent = new Intent(this, UnicornService.class);
        // Every setting, including the custom delay even when it is not selected, travels as an
        // extra on the service intent.
        intent.putExtra("bundle.delay.index", delayIndex);
        intent.putExtra("bundle.delay.time",
                AppPrefs.getCustomDelay(this));
        intent.putExtra("bundle.transparent.icon",
                AppPrefs.isTransparentIcon(this));
        intent.putExtra("bundle.unicornonscreen_edge",
                AppPrefs.getEdge(this));
        intent.putExtra("bundle.unicornonscreen_size",
                AppPrefs.getUnicornSize(this));
        intent.putExtra("bundle.unicornonscreen_sound",
                AppPrefs.isSound(this));
        intent.putExtra("bundle.unicornonscreen_speed",
                AppPrefs.getUnicornSpeed(this));
        intent.putExtra("bundle.unicorn_mode",
                AppPrefs.getMode(this));
        startService(intent);
        // This flag makes the next onCreate go to LoadingActivity. The menu then closes, leaving
        // the service running.
        AppPrefs.setPressedStart(this, true);

        finish();
    }

    private void onDelayIncorrect() {
        // On the third consecutive failure the count is 3, which is above 2, so the field and
        // stored delay reset to 15 and the count restarts. The error dialog is shown every time.
        wrongDelayCount++;
        if (wrongDelayCount > 2) {
            final String defDelay = "15";
            customDelayEditText.setText(defDelay);
            AppPrefs.setCustomDelay(this, 15);
            wrongDelayCount = 0;
        }
        showDialog(1);
    }

    @SuppressWarnings("deprecation")
    @Override
    protected Dialog onCreateDialog(int id) {
        final AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        View v;

        switch (id) {
            case 1:
                alertDialog.setTitle(R.string.showunicorn_delay_incorrect_title);
                alertDialog.setIcon(R.mipmap.ic_launcher);
                alertDialog
                        .setMessage(R.string.showunicorn_delay_incorrect_msg);
                alertDialog.setPositiveButton(R.string.ok, null);
                break;
            case 2:
                // Dialog 2 is the rate prompt. Rating marks the app rated and opens its store page
                // without starting the service, while declining starts the service.
                v = LayoutInflater.from(this).inflate(R.layout.rate_layout,
                        null);
                alertDialog.setTitle(R.string.rateunicorn_title);
                alertDialog.setIcon(R.mipmap.ic_launcher);
                alertDialog.setView(v);
                alertDialog.setPositiveButton(R.string.rateunicorn_ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int whichButton) {
                                AppPrefs
                                        .markRated(MainActivity.this);
                                String packageName = getPackageName();
                                linkLauncher.openStorePage(MainActivity.this,
                                        packageName, packageName);
                            }
                        });
                alertDialog.setNegativeButton(R.string.rateunicorn_no,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int whichButton) {
                                startUnicornService();
                            }
                        });
                break;
            case 3:
                // Dialog 3 is shown when the overlay permission is still denied. "Again" runs the
                // permission check and the settings screen once more.
                alertDialog.setTitle(R.string.unicornpermission_title);
                alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
                alertDialog.setMessage(R.string.unicornpermission_msg);
                alertDialog.setPositiveButton(R.string.unicornpermission_again,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int whichButton) {
                                checkOverlayPermission();
                            }
                        });
                alertDialog.setNegativeButton(R.string.unicornpermission_cancel,
                        null);
                break;
            case 4:
                alertDialog.setTitle(R.string.app_name);
                alertDialog.setIcon(R.mipmap.ic_launcher);
                alertDialog.setMessage(R.string.unicorn_info_msg);
                alertDialog.setPositiveButton(R.string.ok, null);
                break;
            case 5:
                // Dialog 5 is the remove-ads offer. The prize is read when the dialog is built,
                // and the purchase only starts if billing is connected at the time of the tap.
                String prize = BillingManager.loadPrize(this);

                alertDialog.setTitle(R.string.removeads_title);
                alertDialog.setIcon(R.mipmap.ic_launcher);
                alertDialog.setMessage(buildRemoveAdsMessage(prize));
                alertDialog.setPositiveButton(R.string.removeads_possitive,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int whichButton) {
                                if (billing.isConnected()) {
                                    billing.launchPurchaseFlow("com.torvelor.purchase.unicornonscreen.removeads");
                                }
                            }
                        });
                alertDialog
                        .setNegativeButton(R.string.removeads_negative, null);
                break;
            default:
                return null;
        }

        return alertDialog.create();
    }

    private String buildRemoveAdsMessage(String prize) {
        // A null prize gives the plain message. Otherwise the prize is put into the with-prize
        // format string.
        return (prize == null) ? resources.getString(R.string.removeads_msg_without_prize)
                : String.format(resources.getString(R.string.removeads_msg_with_prize), prize);
    }

    private boolean wasUnicornRemoved() {
        boolean sholdShow = false;
        // Returns false when there are no extras or the key is absent, since getBoolean then gives
        // false.
        final Bundle extrasBundle = getIntent().getExtras();
        if (extrasBundle != null) {
            sholdShow = extrasBundle
                    .getBoolean("com.torvelor.main.UnicornWasRemoved");
        }
        return sholdShow;
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void checkOverlayPermission() {
        // A missing permission opens the system overlay settings for this package with request
        // code 546, which onActivityResult matches. An existing permission goes straight on.
        if (!Settings.canDrawOverlays(this)) {
            // Ask the user to allow drawing over other apps
            Intent settingsIntent = new Intent(
                    Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + getPackageName()));
            startActivityForResult(settingsIntent, 546);
        } else {
            showRateOrStart();
        }
    }

    private void showRateOrStart() {
        // The rate prompt needs an earlier run, no rating yet, and more than 300000 ms (five
        // minutes) since the last prompt. Recording the time makes the next prompt wait another
        // five minutes. For example, the very first Start fails the first test, so it is marked
        // and the service starts.
        if (AppPrefs.hasRunAtLeastOnce(this)
                && !AppPrefs.isRated(this)
                && (System.currentTimeMillis() - AppPrefs.getRatedTime(this)) > 300000) {
            AppPrefs.recordRatedTime(this);
            showDialog(2);
        } else {
            AppPrefs.markRunAtLeastOnce(this);
            startUnicornService();
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent intent) {
        // Only request 546 is handled, so other results are ignored.
        switch (requestCode) {
            case 546:
                // From Android O on, the check waits 500 ms on the main thread before reading
                // canDrawOverlays. Older versions check at once.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // Check the permission again after a short delay
                    final Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            checkOverlayAfterResult();
                        }
                    }, 500);
                } else {
                    checkOverlayAfterResult();
                }
                break;
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void checkOverlayAfterResult() {
        // Still denied shows the retry dialog. Granted continues with the same rate-or-start step
        // as a direct Start.
        if (!Settings.canDrawOverlays(this)) {
            showDialog(3);
        } else {
            showRateOrStart();
        }
    }

    private void startIconThread() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // At most one thread runs, because a new one is created only when the field is null.
            // stopIconThread clears the field.
            if (iconThread == null) {
                iconThread = new IconShakeThread();
                // Set before start, so a stop that comes before run() is not undone.
                iconThreadRunning = true;
                iconThread.start();
            }
        }
    }

    private void stopIconThread() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // Clearing the flag first and then interrupting breaks the thread out of its sleep.
            // The caught exception returns to the loop test, which now fails, so the thread ends.
            iconThreadRunning = false;
            if (iconThread != null) {
                iconThread.interrupt();
                iconThread = null;
            }
        }
    }

    /**
     * Runs on the Timer's thread, so the view change and the deferred ad check are passed to the
     * UI thread.
     */
    class LoadingTimeoutTask extends TimerTask {
        @Override
        public void run() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // This is where the ad check that onResume skipped when it showed the cover
                    // finally runs.
                    loadingLayout.setVisibility(View.INVISIBLE);
                    checkIfWeNeedToShowOrHideAds();
                }
            });
        }
    }

    public class IconShakeThread extends Thread {
        @Override
        public void run() {
            // Each pass sleeps 5000 ms and then posts one shake. Any exception, including an
            // interrupt during sleep, is ignored and the loop condition is tested again.
            while (iconThreadRunning) {
                try {
                    Thread.sleep(5000);
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Nothing shakes while paused, although the thread keeps posting until
                            // it is stopped.
                            if (isVisible) {
                                // Choose a random icon
                                int num = new Random().nextInt(topAppIds.length);
                                View view = findViewById(topAppIds[num]);
                                // Icons that AppCatalog left hidden or missing are skipped for
                                // this pass.
                                if (view != null
                                        && view.getVisibility() == View.VISIBLE) {
                                    view.startAnimation(AnimationUtils
                                            .loadAnimation(MainActivity.this,
                                                    R.anim.icon_shake));
                                }
                            }
                        }
                    });
                } catch (Exception e) {
                    // ignore
                }
            }
        }
    }

    @Override
    public void onLoaded(MoPubView banner) {
        // Load and failure both end the cover and stop the timeout. bannerFinished keeps later
        // resumes from showing the cover again.
        if (loadingTimer != null) {
            loadingTimer.cancel();
        }
        loadingLayout.setVisibility(View.INVISIBLE);
        bannerFinished = true;
    }

    @Override
    public void onFailed(MoPubView banner, MoPubErrorCode errorCode) {
        if (loadingTimer != null) {
            loadingTimer.cancel();
        }
        loadingLayout.setVisibility(View.INVISIBLE);
        bannerFinished = true;
    }

    @Override
    public void onClicked(MoPubView bannerView) {

    }

    @Override
    public void onExpanded(MoPubView bannerView) {

    }

    @Override
    public void onCollapsed(MoPubView bannerView) {

    }

	/* Billing methods */

    public void onClickConsume(View v) {
        // Asks the billing manager to check bought items again, with the flag set to true.
        billing.checkBoughtItems(true);
    }

    @Override
    public void onConnected() {
        DebugLog.log("[Billing] MainMenu.onConnected");
        // The UI is chosen from the stored purchase state once the connection is up, whichever UI
        // was shown before.
        if (BillingManager.isAdsPurchased(this)) {
            removeAdsUi();
        } else {
            showAdsUi();
        }
    }

    @Override
    public void onConnectedError() {
        DebugLog.log("[Billing] MainMenu.onConnectedError()");
        // Hides the remove-ads button now if visible. Otherwise pendingHideButton makes onResume
        // hide it.
        if (isVisible) {
            removeAdsButton.setVisibility(View.GONE);
        } else {
            pendingHideButton = true;
        }
    }

    @Override
    public void onPurchaseSuccess() {
        DebugLog.log("[Billing] MainMenu.onPurchaseSuccess()");
        removeAdsUi();
    }

    @Override
    public void onPurchaseFailed() {
        DebugLog.log("[Billing] MainMenu.onPurchaseFailed()");
        showAdsUi();
    }

    @Override
    public void onUserAlreadyBoughtRemoveAds() {
        DebugLog.log("[Billing] MainMenu.onUserAlreadyBoughtRemoveAds()");
        removeAdsUi();
    }

    @Override
    public void onUserDidntBoughtRemoveAds() {
        DebugLog.log("[Billing] MainMenu.onUserDidntBoughtRemoveAds()");
        showAdsUi();
    }

    @Override
    public void onPrizeUpdate(String prize) {
        DebugLog.log("[Billing] MainMenu.onPrizeUpdate(" + prize + ")");
        // A null prize is ignored. When hidden, only the flag is stored and onResume reads the
        // prize from billing again.
        if (prize != null) {
            if (isVisible) {
                updatePrizeButton(prize);
            } else {
                pendingPrizeUpdate = true;
            }
        }
    }

    private void updatePrizeButton(String prize) {
        // Puts the prize into the remove-ads title format string, replacing the button's default
        // text.
        removeAdsButton.setText(String.format(
                resources.getString(R.string.removeads_title_withprize), prize));
        DebugLog.log("[Billing] Button txt was changed to: "
                + removeAdsButton.getText());
    }

    public void onClickRemoveAds(View v) {
        // With no billing connection, the tap does nothing.
        if (billing.isConnected()) {
            billing.launchPurchaseFlow("com.torvelor.purchase.unicornonscreen.removeads");
        }
    }
	/* Billing methods */

    private void checkIfWeNeedToShowOrHideAds() {
        DebugLog.log("[Billing] checkIfWeNeedToShowOrHideAds() _showAdsOnResume="
                + showAdsOnResume + " _removeAdsOnResume=" + removeAdsOnResume);

        // When both deferred flags are set, the stored purchase state decides. For example, if
        // bought, showAdsOnResume is cleared and removeAdsUi runs.
        if (showAdsOnResume && removeAdsOnResume) {
            if (BillingManager.isAdsPurchased(this)) {
                showAdsOnResume = false;
            } else {
                removeAdsOnResume = false;
            }
        }

        // removeAdsUi and showAdsUi each clear their own flag when they run while the activity is
        // visible.
        if (showAdsOnResume) {
            showAdsUi();
        } else if (removeAdsOnResume) {
            removeAdsUi();
        }
    }

    public void removeAdsUi() {
        DebugLog.log("[Billing] billingUserRemovedAds(). isVisable="
                + isVisible);
        // When visible, the method hides the banner, the remove-ads button and the consent button.
        // When not visible, it only sets removeAdsOnResume for the next check.
        if (isVisible) {
            removeAdsOnResume = false;

            DebugLog.log("[Billing] Trying to remove mopub... isNull? "
                    + (bannerAds == null));

            if (bannerAds != null) {
                DebugLog.log(
                        "[Billing] Trying to remove mopub... is visable="
                                + (bannerAds.getPlacementVisibility() != View.GONE));
                if (bannerAds.getPlacementVisibility() != View.GONE) {
                    bannerAds.setPlacementVisibility(View.GONE);
                }
            }

            DebugLog.log("[Billing] Trying to remove button... isNull? "
                    + (removeAdsButton != null));

            if (removeAdsButton != null) {
                DebugLog.log("[Billing] Trying to remove button... is visable="
                        + (removeAdsButton.getVisibility() != View.GONE));
                if (removeAdsButton.getVisibility() != View.GONE) {
                    removeAdsButton.setVisibility(View.GONE);
                }
            }

            if (consentButton != null
                    && consentButton.getVisibility() != View.GONE) {
                consentButton.setVisibility(View.GONE);
            }
        } else {
            DebugLog.log("[Billing] Cannot remove ads right now. Not visable.");
            removeAdsOnResume = true;
        }
    }

    public void showAdsUi() {
        DebugLog.log("[Billing] billingShowAds()");
        // When visible, the banner is loaded through the guarded initBanner and shown on Jelly
        // Bean and later. The remove-ads button is shown, and the consent button is shown only if
        // consent is needed. When not visible, it only sets showAdsOnResume.
        if (isVisible) {
            showAdsOnResume = false;

            if (bannerAds != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                initBanner();

                if (bannerAds.getPlacementVisibility() != View.VISIBLE) {
                    bannerAds.setPlacementVisibility(View.VISIBLE);
                }
            }

            if (removeAdsButton != null
                    && removeAdsButton.getVisibility() != View.VISIBLE) {
                removeAdsButton.setVisibility(View.VISIBLE);
            }

            if (consentButton != null
                    && consentButton.getVisibility() != View.VISIBLE) {
                if (GDPRCheckActivity
                        .isConsentNeeded(this)) {
                    consentButton.setVisibility(View.VISIBLE);
                }
            }
        } else {
            showAdsOnResume = true;
        }
    }

}
