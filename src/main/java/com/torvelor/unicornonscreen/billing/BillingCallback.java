package com.torvelor.unicornonscreen.billing;

/**
 * Answers of BillingManager to the screen that shows the ads UI.
 */
public interface BillingCallback {
    /**
     * Called by BillingManager; the remove-ads answers decide whether the ads UI shows.
     */
    void onConnected();

    void onConnectedError();

    void onPurchaseSuccess();

    void onPurchaseFailed();

    void onUserAlreadyBoughtRemoveAds();

    void onUserDidntBoughtRemoveAds();

    void onPrizeUpdate(String prize);
}
