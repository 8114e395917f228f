/*
 * Drives BillingManager and MainActivity under Robolectric, using BillingClient test hooks that
 * set the product's price and add owned purchases. The tests cover the price being fetched, stored
 * and shown on the button and in the remove-ads offer, a fresh fetch only after a day, the
 * purchase flow's answers, owned purchases found on connect and later consumed, and answers that
 * arrive before the activity is resumed. Each test starts from the state TestSupport.reset leaves
 * and idles the main looper so posted billing answers land before the asserts.
 */
package com.torvelor.unicornonscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;

import com.android.billingclient.api.BillingClient;
import com.torvelor.unicornonscreen.billing.BillingManager;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {
    /**
     * Product id of the remove-ads item; the test hooks key prices and owned purchases by it.
     */
    private static final String SKU = "com.torvelor.purchase.unicornonscreen.removeads";
    private Application app;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        app = RuntimeEnvironment.getApplication();
        AppPrefs.clearFirstTimeAppRun(app);
    }

    /**
     * Idling runs the posted connect, price and purchase answers, so callers see the connected
     * state.
     */
    private MainActivity connected() {
        MainActivity main = TestSupport.start(MainActivity.class, null);
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /**
     * The UnicornWasRemoved extra makes MainActivity show the offer as an AlertDialog; its message
     * text is returned.
     */
    private String removeAdsOffer() {
        Intent removed = new Intent(app, MainActivity.class).putExtra("com.torvelor.main.UnicornWasRemoved", true);
        TestSupport.start(MainActivity.class, removed);
        return shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
    }

    /**
     * Settings is opened first, then the house-ads placement and the remove-ads button must share
     * the given visibility.
     */
    private void assertAdsUi(MainActivity main, int visibility) {
        main.onClickSettings(null);
        assertEquals(visibility, main.findViewById(R.id.houseads_placement).getVisibility());
        assertEquals(visibility, main.findViewById(R.id.button_removeAds).getVisibility());
    }

    @Test
    public void priceIsFetchedStoredAndShownOnTheButtonAndInTheOffer() {
        BillingClient.setPriceForTest(SKU, "1,99 €");
        MainActivity main = connected();
        assertEquals("1,99 €", BillingManager.loadPrize(app));
        assertAdsUi(main, View.VISIBLE);
        // The stored price is appended to the button label in parentheses.
        assertEquals("Remove Ads (1,99 €)", ((Button) main.findViewById(R.id.button_removeAds)).getText().toString());
        assertEquals(app.getString(R.string.removeads_msg_with_prize, "1,99 €"), removeAdsOffer());

        // Checked less than a day ago: the stored price stays; over a day: it is fetched again.
        BillingClient.setPriceForTest(SKU, "2,49 €");
        // Checked less than a day ago, so reconnecting keeps the stored 1,99 € although the client
        // now offers 2,49 €.
        reconnect(main);
        assertEquals("1,99 €", BillingManager.loadPrize(app));
        // Backdating the last check by 90,000,000 ms, that is 25 hours, puts it past one day, so
        // the next connect fetches the new price.
        app.getSharedPreferences("com.torvelor.shared.unicorn.billingname", 0).edit()
                .putLong("com.torvelor.shared.value.lastTimePrizeCheck", System.currentTimeMillis() - 90000000L).commit();
        reconnect(main);
        assertEquals("2,49 €", BillingManager.loadPrize(app));

        // With no stored price and the dialog's last-shown time removed, the offer shows again
        // after the earlier one and uses the message without a price.
        BillingManager.setPrize(app, null);
        app.getSharedPreferences("unicornonscreen.shared.name", 0).edit().remove("unicornonscreen.lastTimeRemoveAdsDialog").commit();
        assertEquals(app.getString(R.string.removeads_msg_without_prize), removeAdsOffer());
    }

    /**
     * Asks the manager to connect again and idles so its answers reach the activity.
     */
    private void reconnect(MainActivity main) {
        BillingManager.getInstance(main, main).connect();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The German locale puts the device in a consent country, so the consent button also shows in
     * settings.
     */
    @Test
    @Config(qualifiers = "de-rDE")
    public void purchaseFlowAnswerSetsTheAdsUi() {
        // The user can't pay here: the flow fails and the ads UI shows again.
        BillingClient.setPriceForTest(SKU, "1,99 €");
        MainActivity main = connected();
        main.onClickSettings(null);
        // Hiding the ads UI before the click means the later VISIBLE check proves the failed flow
        // showed it again.
        main.removeAdsUi();
        main.findViewById(R.id.button_removeAds).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertAdsUi(main, View.VISIBLE);
        assertEquals(View.VISIBLE, main.findViewById(R.id.button_consent).getVisibility());

        // With an owned purchase the same click succeeds: a success time is stored and both the
        // ads UI and the consent button go.
        BillingClient.addOwnedPurchaseForTest(SKU, "token");
        main.findViewById(R.id.button_removeAds).performClick();
        assertTrue(BillingManager.getPurchaseSuccessTime(app) > 0);
        assertAdsUi(main, View.GONE);
        assertEquals(View.GONE, main.findViewById(R.id.button_consent).getVisibility());
        // Lets delayed main-looper tasks of up to 10 ms run; afterwards the loading screen
        // forwards straight to MainActivity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        Robolectric.buildActivity(LoadingActivity.class).create();
        TestSupport.nextStarted(MainActivity.class);
    }

    /**
     * An owned purchase found on connect counts as bought; a second connect keeps the first stored
     * time. Consuming it through the dialog button labelled consume and reconnecting sets the time
     * back to Long.MIN_VALUE and shows the ads UI again.
     */
    @Test
    public void boughtItemsAreCheckedOnConnectAndConsumed() {
        BillingClient.addOwnedPurchaseForTest(SKU, "token");
        MainActivity main = connected();
        long bought = BillingManager.getPurchaseSuccessTime(app);
        assertTrue(bought > 0);
        assertAdsUi(main, View.GONE);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        connected();
        assertEquals("stored once", bought, BillingManager.getPurchaseSuccessTime(app));

        TestSupport.click(main, R.string.consume);
        shadowOf(Looper.getMainLooper()).idle();
        reconnect(main);
        assertEquals(Long.MIN_VALUE, BillingManager.getPurchaseSuccessTime(app));
        assertAdsUi(main, View.VISIBLE);
    }

    /**
     * Created and started but not resumed: the purchase answer arrives yet the placement stays
     * visible until resume applies it.
     */
    @Test
    public void answersWhileNotInFrontAreAppliedOnResume() {
        BillingClient.addOwnedPurchaseForTest(SKU, "token");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create().start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        MainActivity main = controller.get();
        assertEquals(View.VISIBLE, main.findViewById(R.id.houseads_placement).getVisibility());
        controller.resume();
        assertAdsUi(main, View.GONE);
    }
}
