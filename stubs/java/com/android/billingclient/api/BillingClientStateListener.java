// Stand-in for Google Play Billing's com.android.billingclient.api.BillingClientStateListener (the billing library is not
// served here). Nothing can be bought in this build: it reports no purchases.
package com.android.billingclient.api;

/** Told when BillingClient.startConnection has finished, and when the connection is lost. */
public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
