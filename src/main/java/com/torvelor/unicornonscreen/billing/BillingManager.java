/*
 * Handles in-app billing for a single remove-ads item. connect() opens the billing connection; on
 * success it fetches the item's price and checks owned purchases, then reports to a
 * BillingCallback. Purchase results arrive through the a(int, List) override, and each success
 * stores the current time in a private preferences file of its own. isAdsPurchased later treats
 * any positive stored time earlier than now as bought. The price and the time of the last price
 * check are cached in the same file, so the price is queried again only when it is unknown or more
 * than a day old. One static instance keeps the Activity and callback it was first created with.
 */
package com.torvelor.unicornonscreen.billing;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.torvelor.unicornonscreen.DebugLog;

import java.util.ArrayList;
import java.util.List;

public class BillingManager implements PurchasesUpdatedListener {

    private BillingClient billingClient;
    private Activity activity;
    /**
     * Set to true only by a setup result of OK and to false on disconnect; while it is false,
     * launchPurchaseFlow does nothing and fetchPrize and checkBoughtItems send no query.
     */
    private boolean connected = false;
    private String prizePrice = null;
    private BillingCallback listener;
    /**
     * Created lazily by getInstance; later calls return it unchanged and ignore the arguments they
     * pass.
     */
    private static BillingManager instance = null;

    private BillingManager(Activity activity, BillingCallback callback) {
        billingClient = BillingClient.a(activity).a(this).a();
        this.activity = activity;
        this.listener = callback;
        // Seeds the price from the cache so a value may be available before the connection is
        // made.
        this.prizePrice = loadPrize(this.activity);
    }

    public static BillingManager getInstance(Activity context, BillingCallback callback) {
        if(instance == null) {
            DebugLog.log("[Billing] Creating Billing instance...");
            instance = new BillingManager(context, callback);
        }
        return instance;
    }

    public boolean isConnected() {
        return connected;
    }

    /**
     * Reads the cached preference each time rather than the prizePrice field; fetchPrize updates
     * both together.
     */
    public String getPrize() {
        return loadPrize(this.activity);
    }

    /**
     * For example, a time never stored reads as Long.MIN_VALUE and gives false; a time saved one
     * second ago gives true; a stored time later than now, such as after the clock was set back,
     * gives false.
     */
    public static boolean isAdsPurchased(Context context) {
        long purchaseTime = getPurchaseSuccessTime(context);
        DebugLog.log("[Billing] Checking in memory if ads were bought. time=" + purchaseTime + " time < System.currentTimeMillis() ?" + (purchaseTime < System.currentTimeMillis()));
        return purchaseTime != Long.MIN_VALUE && purchaseTime > 0 && purchaseTime < System.currentTimeMillis();
    }

    public void connect() {
        billingClient.a(new BillingClientStateListener() {
            @Override
            public void a(int responseCode) {
                DebugLog.log("[Billing] Billing setup finished with code " + responseCode);
                if (responseCode == BillingClient.BillingResponse.OK) {
                    DebugLog.log("[Billing] Billing connected");
                    connected = true;
                    fetchPrize();
                    checkBoughtItems(false);
                    if (listener != null) {
                        listener.onConnected();
                    }
                } else {
                    if (listener != null) {
                        listener.onConnectedError();
                    }
                }
            }
            @Override
            public void a() {
                connected = false;
            }
        });
    }

    /**
     * When not connected, returns without any callback to the listener.
     */
    public void launchPurchaseFlow(String sku) {
        if (connected) {
            DebugLog.log("[Billing] Starting purchase flow...");
            BillingFlowParams purchaseParams =
                    BillingFlowParams.h()
                            .a(sku)
                            .b(BillingClient.SkuType.INAPP)
                            .a();
            int responseCode = billingClient.a(this.activity, purchaseParams);
            DebugLog.log("[Billing] Starting purchase flow response code=" + responseCode);

            // An item that is already owned is recorded as a fresh success with no Purchase
            // object, which saves the current time and fires onPurchaseSuccess.
            if(responseCode == BillingClient.BillingResponse.ITEM_ALREADY_OWNED) {
                recordPurchase(null);
            }
        }
    }

    @Override
    public void a(int responseCode, List<Purchase> purchases) {
        DebugLog.log("[Billing] onPurchase responseCode=" + responseCode);
        if((responseCode == BillingClient.BillingResponse.OK || responseCode == BillingClient.BillingResponse.ITEM_ALREADY_OWNED) && purchases != null) {
            for (Purchase purchase : purchases) {
                recordPurchase(purchase);
            }
        } else {
            DebugLog.log("[Billing] onPurchase failed.");
            if(listener != null) {
                listener.onPurchaseFailed();
            }
        }
    }

    /**
     * Saves the current time as the success time first, so isAdsPurchased already sees it when
     * onPurchaseSuccess runs.
     */
    private void recordPurchase(Purchase purchase) {
        saveSuccessTime();
        if(listener != null) {
            listener.onPurchaseSuccess();
        }
    }

    private void saveSuccessTime() {
        long currentTime = System.currentTimeMillis();
        setPurchaseSuccessTime(this.activity, currentTime);
    }

    private void fetchPrize() {
        DebugLog.log("[Billing] Checking prize. _removeAdsPrize = " + prizePrice + " needToUpdatePrize() ? " + needsPrizeUpdate());
        // Queries only when connected and the price is unknown or over a day old. Otherwise a
        // cached price is passed to onPrizeUpdate, whether connected or not.
        if(connected && (prizePrice == null || needsPrizeUpdate())) {
            List<String> skuList = new ArrayList<String> ();
            // This product id also appears in the response filter below and in checkBoughtItems;
            // all three must match.
            skuList.add("com.torvelor.purchase.unicornonscreen.removeads");
            SkuDetailsParams.Builder params = SkuDetailsParams.c();
            params.a(skuList).a(BillingClient.SkuType.INAPP);
            billingClient.a(params.a(), new SkuDetailsResponseListener() {
                @Override
                public void a(int responseCode, List<SkuDetails> skuDetailsList) {
                    // A failed or null response changes nothing, so the cached price and check
                    // time stay as they were and the next call queries again.
                    if (responseCode == BillingClient.BillingResponse.OK && skuDetailsList != null) {
                        for (SkuDetails skuDetails: skuDetailsList) {
                            String sku = skuDetails.a();
                            String price = skuDetails.b();
                            if ("com.torvelor.purchase.unicornonscreen.removeads".equals(sku)) {
                                prizePrice = price;
                                DebugLog.log("[Billing] Prize is " + prizePrice);
                                // The check time is saved before the price; the field, the cache
                                // and the callback then all hold the same price.
                                markPrizeChecked(activity);
                                setPrize(activity, prizePrice);
                                if(listener != null) {
                                    listener.onPrizeUpdate(prizePrice);
                                }
                            }
                        }
                    }
                }
            });
        } else if(prizePrice != null) {
            if(listener != null) {
                listener.onPrizeUpdate(prizePrice);
            }
        }
    }

    private boolean needsPrizeUpdate() {
        long lastTimePrizeChecked = getLastPrizeCheck(activity);
        long currentTime = System.currentTimeMillis();
        // A check time of 0, the value when never checked, always needs an update; a check made 23
        // hours ago gives 82,800,000 ms, which is not above 86,400,000, so no update is needed.
        return currentTime - lastTimePrizeChecked > 86400000L; // 24 hours
    }

    /**
     * When the remove-ads item is among the owned purchases, notifies the listener and consumes
     * the item if needsConsuming is true. If a list comes back without it, the stored time is
     * reset so isAdsPurchased returns false. Not connected, a result whose a() is not OK, or a
     * null list leaves the stored time as it was.
     */
    public void checkBoughtItems(boolean needsConsuming) {
        DebugLog.log("[Billing] Checking bought items...");
        if(connected) {
            Purchase.PurchasesResult result = billingClient.a(BillingClient.SkuType.INAPP);
            if(result.a() == BillingClient.BillingResponse.OK) {
                List<Purchase> purchases = result.b();
                if(purchases != null) {
                    boolean bought = false;
                    for(int i = 0; i < purchases.size(); i++) {
                        Purchase purchase = purchases.get(i);
                        DebugLog.log("[Billing] Checking item " + purchase.a());
                        if(purchase.a().equals("com.torvelor.purchase.unicornonscreen.removeads")) {
                            bought = true;
                            DebugLog.log("[Billing] " + purchase.a() + " was bought");
                            if(listener != null) {
                                listener.onUserAlreadyBoughtRemoveAds();
                            }
                            // Keeps an earlier success time instead of overwriting it with now.
                            if (getPurchaseSuccessTime(this.activity) == Long.MIN_VALUE) {
                                saveSuccessTime();
                            }
                            if(needsConsuming) {
                                consumePurchase(purchase.b());
                            }
                        }
                    }
                    if(!bought) {
                        // The same sentinel getPurchaseSuccessTime returns when nothing was
                        // stored.
                        setPurchaseSuccessTime(activity, Long.MIN_VALUE);
                        if (listener != null) {
                            listener.onUserDidntBoughtRemoveAds();
                        }
                    }
                }
            }
        }
    }

    // Preferences

    // Suffix appended to the purchase success time key
    static byte[] keyBytes;
    /**
     * Rebuilds the suffix from the byte array with the default charset on each call; the
     * success-time getter and setter both append it, so changing the bytes moves the key and loses
     * the stored time.
     */
    private static String getAccountSuffix() {
        keyBytes = new byte[]{101, 103, 88, 47, 69, 30, 104, 97, 89, 116, 51, 88, 93, 101};
        String result = new String(keyBytes);
        return result;
    }

    // CONSUME
    public void consumePurchase(String purchaseToken) {
        // Only an OK response is logged; other response codes have no effect.
        ConsumeResponseListener listener = new ConsumeResponseListener() {
            @Override
            public void a(int responseCode, String purchaseToken) {
                if(responseCode == BillingClient.BillingResponse.OK) {
                    DebugLog.log("[Billing] Purchase with token " + purchaseToken + " was consumed");
                }
            }
        };
        billingClient.a(purchaseToken, listener);

    }
    /* LAST PRIZE CHECK */
    private static final String PRIZE_CHECK_TIME = "com.torvelor.shared.value.lastTimePrizeCheck";

    /**
     * Mode 0 is Context.MODE_PRIVATE; all billing values live in the file named by SHARED_NAME at
     * the end of this class, not in the file AppPrefs uses.
     */
    public static final void markPrizeChecked(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(SHARED_NAME, 0);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong(PRIZE_CHECK_TIME, System.currentTimeMillis());
        editor.commit();
    }

    public static final long getLastPrizeCheck(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(SHARED_NAME, 0);
        // The default of 0 makes needsPrizeUpdate return true until a price has been fetched.
        return preferences.getLong(PRIZE_CHECK_TIME, 0L);
    }

    /* PURCHASE PRIZE */
    private static final String PURCHASE_PRIZE = "com.torvelor.shared.value.purchasePrize";

    public static final void setPrize(Context context, String prize) {
        SharedPreferences preferences = context.getSharedPreferences(SHARED_NAME, 0);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(PURCHASE_PRIZE, prize);
        editor.commit();
    }

    public static final String loadPrize(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(SHARED_NAME, 0);
        // Returns null until a price has been fetched once, which makes fetchPrize query on the
        // next call.
        return preferences.getString(PURCHASE_PRIZE, null);
    }

    /* PURCHASE SUCCESS TIME */
    private static final String PURCHASE_SUCCESS_TIME = "com.torvelor.shared.value.purchaseSuccessTime";

    /**
     * Stored under PURCHASE_SUCCESS_TIME plus the suffix; checkBoughtItems writes Long.MIN_VALUE
     * here to mark the item as not bought.
     */
    public static final void setPurchaseSuccessTime(Context context, long time) {
        SharedPreferences preferences = context.getSharedPreferences(SHARED_NAME, 0);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong(PURCHASE_SUCCESS_TIME + getAccountSuffix(), time);
        editor.commit();
    }

    public static final long getPurchaseSuccessTime(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(SHARED_NAME, 0);
        return preferences.getLong(PURCHASE_SUCCESS_TIME + getAccountSuffix(), Long.MIN_VALUE);
    }

    // IMPORTANT SHARED PREFERENCES NAME
    private static final String SHARED_NAME = "com.torvelor.shared.unicorn.billingname";
}
