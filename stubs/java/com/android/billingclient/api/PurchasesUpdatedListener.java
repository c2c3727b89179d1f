// Stand-in for Google Play Billing's com.android.billingclient.api.PurchasesUpdatedListener (the billing library is not
// served here). Nothing can be bought in this build: it reports no purchases.
package com.android.billingclient.api;

import java.util.List;

/** Told of purchases made or changed by a purchase flow. */
public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
