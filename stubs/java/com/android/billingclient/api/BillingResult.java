// Stand-in for Google Play Billing's com.android.billingclient.api.BillingResult (the billing library is not
// served here). Nothing can be bought in this build: it reports no purchases.
package com.android.billingclient.api;

/** The outcome of a billing call: a BillingClient.BillingResponseCode. */
public final class BillingResult {

    private final int responseCode;

    BillingResult(int responseCode) {
        this.responseCode = responseCode;
    }

    public int getResponseCode() {
        return responseCode;
    }
}
