// Stand-in for the billing purchase-result callback.
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void a(int responseCode, List<Purchase> purchases);
}
