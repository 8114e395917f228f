// Stand-in for a billing purchase: a() = sku, b() = purchase token.
package com.android.billingclient.api;

import java.util.List;

public class Purchase {
    private final String sku;
    private final String purchaseToken;

    /**
     * Built from sku and token alone, unlike the real Purchase, which parses order JSON and a
     * signature.
     */
    Purchase(String sku, String purchaseToken) {
        this.sku = sku;
        this.purchaseToken = purchaseToken;
    }

    public String a() {
        return sku;
    }

    public String b() {
        return purchaseToken;
    }

    public static class PurchasesResult {
        private final int responseCode;
        private final List<Purchase> purchases;

        PurchasesResult(int responseCode, List<Purchase> purchases) {
            this.responseCode = responseCode;
            this.purchases = purchases;
        }

        public int a() {
            return responseCode;
        }

        public List<Purchase> b() {
            return purchases;
        }
    }
}
