/*
 * Opens a short-lived Play Billing connection, lists the in-app purchases the store still holds,
 * and consumes those in the purchased state. Control runs from consumeGooglePurchase through the
 * setup callback to the purchase query, and then to consume. consume issues one consume call per
 * purchase and closes the connection once the last of those calls has answered.
 */
package com.calvotro.clover_cloud.helpers;

import android.content.Context;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.Purchase;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Google Play purchases. Once the user host has settled a purchase, the store's copy is consumed
 * so that the product can be bought again.
 */
public class CSPayHelper {

    /**
     * Consumes every purchased in-app product, then closes the store connection.
     */
    public static void consumeGooglePurchase(Context pContext) {
        if (pContext == null) {
            return;
        }
        // The application context keeps the client from holding on to an Activity. The purchase
        // listener is empty because this client only queries and consumes; it never starts a
        // purchase flow.
        final BillingClient lClient = BillingClient.newBuilder(pContext.getApplicationContext())
                .setListener((billingResult, purchases) -> {
                }).enablePendingPurchases().build();
        lClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult pResult) {
                // If setup fails, the connection is closed at once and nothing is consumed.
                if (pResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    lClient.endConnection();
                    return;
                }
                lClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, (result, purchases) -> consume(lClient, purchases));
            }

            @Override
            public void onBillingServiceDisconnected() {
                // Nothing pending: the next settlement connects again.
            }
        });
    }

    private static void consume(final BillingClient pClient, List<Purchase> pPurchases) {
        List<Purchase> lPurchased = new ArrayList<>();
        if (pPurchases != null) {
            for (Purchase lPurchase : pPurchases) {
                // Pending purchases are skipped, so the store keeps them untouched.
                if (lPurchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    lPurchased.add(lPurchase);
                }
            }
        }
        if (lPurchased.isEmpty()) {
            pClient.endConnection();
            return;
        }
        // Counts the consume callbacks still outstanding. With three purchases it starts at 3, and
        // only the third answer, whatever its result, brings it to 0 and ends the connection.
        final AtomicInteger lLeft = new AtomicInteger(lPurchased.size());
        for (Purchase lPurchase : lPurchased) {
            ConsumeParams lParams = ConsumeParams.newBuilder().setPurchaseToken(lPurchase.getPurchaseToken()).build();
            pClient.consumeAsync(lParams, (result, token) -> {
                if (lLeft.decrementAndGet() == 0) {
                    pClient.endConnection();
                }
            });
        }
    }
}
