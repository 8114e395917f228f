// Stand-in for the billing sku-details callback.
package com.android.billingclient.api;

import java.util.List;

public interface SkuDetailsResponseListener {
    void a(int responseCode, List<SkuDetails> skuDetailsList);
}
