// Stand-in for the billing consume callback.
package com.android.billingclient.api;

public interface ConsumeResponseListener {
    void a(int responseCode, String purchaseToken);
}
