// Stand-in for the Play billing client: an unpaid store (nothing owned, no prices) that only tests can change.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BillingClient {
    // Store state shared by all clients: purchase token -> sku, and sku -> price.
    private static final Map<String, String> owned = new LinkedHashMap<>();
    private static final Map<String, String> prices = new LinkedHashMap<>();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener updatedListener;

    private BillingClient(PurchasesUpdatedListener updatedListener) {
        this.updatedListener = updatedListener;
    }

    /**
     * The context is ignored here, unlike the real client, which needs it to bind to the Play
     * Store service.
     */
    public static Builder a(Context context) {
        return new Builder();
    }

    /**
     * Setup always reports OK and the disconnect callback is never called, unlike the real client,
     * where setup can fail and the service connection can drop.
     */
    public void a(final BillingClientStateListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.a(BillingResponse.OK);
            }
        });
    }

    public int a(Activity activity, BillingFlowParams params) {
        synchronized (BillingClient.class) {
            if (owned.containsValue(params.sku)) {
                return BillingResponse.ITEM_ALREADY_OWNED;
            }
            if (!prices.containsKey(params.sku)) {
                return BillingResponse.ITEM_UNAVAILABLE;
            }
        }
        // The user can't pay here, so a launched flow always ends cancelled.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (updatedListener != null) {
                    updatedListener.a(BillingResponse.USER_CANCELED, null);
                }
            }
        });
        return BillingResponse.OK;
    }

    /**
     * The sku type is ignored here, so every owned item is listed whatever type is asked for.
     */
    public Purchase.PurchasesResult a(String skuType) {
        List<Purchase> purchases = new ArrayList<>();
        synchronized (BillingClient.class) {
            for (Map.Entry<String, String> e : owned.entrySet()) {
                purchases.add(new Purchase(e.getValue(), e.getKey()));
            }
        }
        return new Purchase.PurchasesResult(BillingResponse.OK, purchases);
    }

    public void a(SkuDetailsParams params, final SkuDetailsResponseListener listener) {
        final List<SkuDetails> details = new ArrayList<>();
        synchronized (BillingClient.class) {
            for (String sku : params.skus) {
                if (prices.containsKey(sku)) {
                    details.add(new SkuDetails(sku, prices.get(sku)));
                }
            }
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.a(BillingResponse.OK, details);
            }
        });
    }

    public void a(final String purchaseToken, final ConsumeResponseListener listener) {
        final boolean removed;
        synchronized (BillingClient.class) {
            removed = purchaseToken != null && owned.remove(purchaseToken) != null;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.a(removed ? BillingResponse.OK : BillingResponse.ITEM_UNAVAILABLE, purchaseToken);
            }
        });
    }

    // Test-only controls; the app never calls these.
    public static synchronized void addOwnedPurchaseForTest(String sku, String token) {
        owned.put(token, sku);
    }

    public static synchronized void setPriceForTest(String sku, String price) {
        prices.put(sku, price);
    }

    public static synchronized void resetForTest() {
        owned.clear();
        prices.clear();
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder a(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient a() {
            return new BillingClient(listener);
        }
    }

    public static final class BillingResponse {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int ERROR = 6;
        public static final int ITEM_ALREADY_OWNED = 7;
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";
    }
}
