/*
 * Follows the launch path from the consent form through the loading screen to the main menu and
 * checks the ad each step picks. It covers the stored consent answer and asking again from
 * settings, declined consent leading to house banners and no interstitial, the MoPub banner
 * failing, the rotating loading text and tips, the backup ad's layout and its store, web and
 * Samsung links, the purchased path that skips ads, and the house interstitial's broadcasts.
 * Catalog packages follow the sample1, sample2, ... pattern, and TestSupport.install marks one as
 * installed so the rotation skips its ad.
 */
package com.torvelor.unicornonscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.torvelor.unicornonscreen.billing.BillingManager;
import com.torvelor.unicornonscreen.gdpr.GDPRCheckActivity;
import com.torvelor.unicornonscreen.houseads.HouseAds_InterstitialActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class ConsentAndAdsTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * The data URI of the next activity started on the application, which is the link a tap
     * opened.
     */
    private String nextOpened() {
        return shadowOf(app).getNextStartedActivity().getDataString();
    }

    /**
     * Back before the ad shows starts nothing; the helper then waits up to 10,000 ms for the
     * backup ad view to become visible.
     */
    private LoadingActivity loadingWithBackupAd() throws Exception {
        final LoadingActivity loading = TestSupport.start(LoadingActivity.class, null);
        loading.onBackPressed();
        assertNull("back before the ad does nothing", shadowOf(app).getNextStartedActivity());
        TestSupport.waitFor(() -> loading.findViewById(R.id.view_backUp).getVisibility() == View.VISIBLE, 10000);
        return loading;
    }

    /**
     * Resource id the backup ad's drawable was created from, compared against R.drawable ids.
     */
    private int shownAd(Activity activity) {
        return shadowOf(((ImageView) activity.findViewById(R.id.iv_backup_ad)).getDrawable()).getCreatedFromResId();
    }

    @Test
    @Config(qualifiers = "de-rDE")
    public void consentFormStoresTheAnswerAndIsAskedAgainFromSettings() {
        // DE is a consent country with no stored answer yet, so the form stays open instead of
        // finishing.
        GDPRCheckActivity form = TestSupport.start(GDPRCheckActivity.class, null);
        assertFalse(form.isFinishing());
        form.findViewById(R.id.button_agree).performClick();
        // 0 is ANSWER_AGREED.
        assertEquals(0, GDPRCheckActivity.getConsentAnswer(app));
        assertTrue(GDPRCheckActivity.hasConsent(app));
        TestSupport.nextStarted(LoadingActivity.class);
        // Answered: straight on.
        assertTrue(TestSupport.start(GDPRCheckActivity.class, null).isFinishing());
        TestSupport.nextStarted(LoadingActivity.class);

        MainActivity main = TestSupport.start(MainActivity.class, null);
        main.onClickSettings(null);
        View consent = main.findViewById(R.id.button_consent);
        assertEquals(View.VISIBLE, consent.getVisibility());
        // The form opened next stays open, which by its check means the stored answer was removed.
        consent.performClick();
        assertTrue(main.isFinishing());
        assertFalse(TestSupport.start(GDPRCheckActivity.class, TestSupport.nextStarted(GDPRCheckActivity.class)).isFinishing());
    }

    @Test
    @Config(qualifiers = "de-rDE")
    public void declinedConsentUsesNoInterstitialAndHouseBanners() throws Exception {
        TestSupport.start(GDPRCheckActivity.class, null).findViewById(R.id.button_decline).performClick();
        // 1 is ANSWER_DECLINED.
        assertEquals(1, GDPRCheckActivity.getConsentAnswer(app));
        assertFalse(GDPRCheckActivity.hasConsent(app));

        // No interstitial: the backup ad timer alone runs.
        LoadingActivity loading = TestSupport.start(LoadingActivity.class, TestSupport.nextStarted(LoadingActivity.class));
        // Without consent no interstitial timer is started, only the backup ad timer.
        assertNull(loading.maxTimer);
        assertTrue(loading.backupAdTimer != null);

        TestSupport.install("com.torvelor.sample2");
        int[] shown = new int[3];
        for (int i = 0; i < 3; i++) {
            MainActivity main = TestSupport.start(MainActivity.class, null);
            // Each launch hides the MoPub view, shows a house banner, and leaves the loading
            // overlay invisible.
            assertEquals(View.GONE, main.findViewById(R.id.adview).getVisibility());
            ImageView banner = main.findViewById(R.id.iv_houseads_banner);
            assertEquals(View.VISIBLE, banner.getVisibility());
            assertEquals(View.INVISIBLE, main.findViewById(R.id.layout_loading).getVisibility());
            shown[i] = shadowOf(banner.getDrawable()).getCreatedFromResId();
            if (i == 0) {
                banner.performClick();
                // Banner 0 links to sample1's store page.
                assertEquals("market://details?id=com.torvelor.sample1", nextOpened());
            }
        }
        // A new banner each launch, skipping the installed app.
        assertEquals(R.drawable.houseads_banner_0, shown[0]);
        assertEquals(R.drawable.houseads_banner_2, shown[1]);
        assertEquals(R.drawable.houseads_banner_0, shown[2]);
    }

    @Test
    public void mopubBannerFailsAndTheLoadingOverlayGoes() {
        // Built step by step through postCreate and resume instead of through TestSupport.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).create().start().postCreate(null).resume().get();
        assertEquals(View.VISIBLE, main.findViewById(R.id.adview).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.iv_houseads_banner).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.layout_loading).getVisibility());
        // Until the looper runs, the overlay stays up; once the banner's failure is handled it
        // goes invisible.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(View.INVISIBLE, main.findViewById(R.id.layout_loading).getVisibility());

        // With ads purchased there is no banner and no loading overlay.
        BillingManager.setPurchaseSuccessTime(app, System.currentTimeMillis() - 1000);
        MainActivity paid = TestSupport.start(MainActivity.class, null);
        assertEquals(View.GONE, paid.findViewById(R.id.houseads_placement).getVisibility());
        assertEquals(View.INVISIBLE, paid.findViewById(R.id.layout_loading).getVisibility());
    }

    @Test
    public void loadingScreenCyclesItsTextAndShowsTheNextTipEachLaunch() throws Exception {
        String[] tips = app.getResources().getStringArray(R.array.loading_tips);
        final String[] texts = app.getResources().getStringArray(R.array.loading_txt);
        final LoadingActivity loading = TestSupport.start(LoadingActivity.class, null);
        assertEquals(tips[0], ((TextView) loading.findViewById(R.id.txt_tip)).getText().toString());
        final TextView text = loading.findViewById(R.id.txt_loading);
        // The loading text moves through entries 1, 2 and 3 and wraps to 0, each within 3000 ms.
        for (int i : new int[] {1, 2, 3, 0}) {
            TestSupport.waitFor(() -> texts[i].contentEquals(text.getText()), 3000);
        }
        // The tip index advances per launch: the first launch shows tip 0 and the next shows tip
        // 1.
        assertEquals(tips[1], ((TextView) TestSupport.start(LoadingActivity.class, null).findViewById(R.id.txt_tip)).getText().toString());
    }

    @Test
    @Config(qualifiers = "w320dp-h640dp")
    public void backupAdOpensItsStorePageAndClosesToTheMainMenu() throws Exception {
        LoadingActivity loading = loadingWithBackupAd();
        assertEquals(R.drawable.backupad_0, shownAd(loading));
        // The ad fills the width: its close button is kept inside the screen.
        View close = loading.findViewById(R.id.image_closebutton);
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) close.getLayoutParams();
        // The close button's left margin is over 250 px and its right edge stays within its
        // parent's width.
        assertTrue(params.leftMargin > 250 && params.leftMargin + params.width <= ((View) close.getParent()).getWidth());
        loading.findViewById(R.id.iv_backup_ad).performClick();
        assertEquals("market://details?id=com.torvelor.sample1", nextOpened());
        // Once the ad shows, back leaves for MainActivity.
        loading.onBackPressed();
        TestSupport.nextStarted(MainActivity.class);

        // No store app: the web page. The next launch shows the next ad not installed.
        shadowOf(app).checkActivities(true);
        ComponentName browser = new ComponentName("test.browser", "test.browser.Browser");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("https");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, web);
        TestSupport.install("com.torvelor.sample2");
        loading = loadingWithBackupAd();
        // Ad 1 would be next but sample2 is installed, so ad 2 for sample3 shows.
        assertEquals(R.drawable.backupad_2, shownAd(loading));
        loading.findViewById(R.id.iv_backup_ad).performClick();
        assertEquals("https://play.google.com/store/apps/details?id=com.torvelor.sample3", nextOpened());

        ShadowBuild.setManufacturer("samsung");
        loading = loadingWithBackupAd();
        // Checks are turned off so the Samsung store URI starts unresolved; the link uses the
        // alternative Samsung package name.
        shadowOf(app).checkActivities(false);
        loading.findViewById(R.id.iv_backup_ad).performClick();
        assertEquals("samsungapps://ProductDetail/com.torvelor.sample4.galaxy", nextOpened());
    }

    @Test
    public void purchasedAdsGoStraightToTheMainMenu() {
        BillingManager.setPurchaseSuccessTime(app, System.currentTimeMillis() - 1000);
        Intent removed = new Intent(app, LoadingActivity.class).putExtra("com.torvelor.loading.removeUnicorn", true);
        // With ads purchased the loading screen finishes at once and forwards to MainActivity with
        // the UnicornWasRemoved extra set.
        assertTrue(Robolectric.buildActivity(LoadingActivity.class, removed).create().get().isFinishing());
        assertTrue(TestSupport.nextStarted(MainActivity.class).getBooleanExtra("com.torvelor.main.UnicornWasRemoved", false));
    }

    @Test
    public void houseInterstitialShowsTheNextAdAndBroadcastsWhatHappens() {
        final List<Integer> messages = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Records each broadcast's msg extra, or -1 when it has none.
                messages.add(intent.getIntExtra("msg", -1));
            }
        }, new IntentFilter("Broadcast_interstitial_listener"));
        HouseAds_InterstitialActivity ad = TestSupport.start(HouseAds_InterstitialActivity.class, null);
        // Lets the interstitial lay out and post its first broadcast before the checks.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        assertEquals(R.drawable.backupad_0, shownAd(ad));
        ImageView image = ad.findViewById(R.id.iv_backup_ad);
        View close = ad.findViewById(R.id.image_closebutton);
        // The close button is centred on the top right corner of the ad as centerCrop shows it.
        float scale = Math.max(image.getWidth() / 480f, image.getHeight() / 800f);
        float right = (image.getWidth() + 480 * scale) / 2;
        float centerX = (close.getLeft() + close.getRight()) / 2f;
        // The centre must lie within the last tenth of the shown width, that is between 444.96 and
        // 496.2 in that example.
        assertTrue(centerX <= right && centerX > right - 480 * scale * 0.1f);
        assertTrue(close.getTop() < (image.getHeight() - 800 * scale) / 2 + 800 * scale * 0.1f);

        image.performClick();
        assertEquals("market://details?id=com.torvelor.sample1", nextOpened());
        ad.findViewById(R.id.image_closebutton).performClick();
        assertTrue(ad.isFinishing());
        // Local broadcasts are delivered through the main looper, so it is idled before the
        // messages are read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Exactly three broadcasts arrive, carrying 0, 1 and 2 in that order.
        assertEquals(List.of(0, 1, 2), messages);
        // The next interstitial moves on to ad 1.
        assertEquals(R.drawable.backupad_1, shownAd(TestSupport.start(HouseAds_InterstitialActivity.class, null)));
    }
}
