// Stand-in for Google Play Billing's com.android.billingclient.api.PurchasesResponseListener (the billing library is not
// served here). Nothing can be bought in this build: it reports no purchases.
package com.android.billingclient.api;

import java.util.List;

/** Receives the answer of BillingClient.queryPurchasesAsync. */
public interface PurchasesResponseListener {
    void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases);
}
