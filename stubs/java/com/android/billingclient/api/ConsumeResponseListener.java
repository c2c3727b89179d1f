// Stand-in for Google Play Billing's com.android.billingclient.api.ConsumeResponseListener (the billing library is not
// served here). Nothing can be bought in this build: it reports no purchases.
package com.android.billingclient.api;

/** Receives the answer of BillingClient.consumeAsync. */
public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
