// Stand-in for the billing connection callback: a(int) = setup finished, a() = disconnected.
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void a(int responseCode);

    void a();
}
