// Stand-in for Google Play Billing's com.android.billingclient.api.BillingClient (the billing library is not
// served here). Nothing can be bought in this build: it reports no purchases.
package com.android.billingclient.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * A connection to the store that holds no purchases: it connects, finds nothing to query or
 * consume, and so never reports anything as bought. Answers come on the main thread.
 */
public class BillingClient {

    public @interface SkuType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    public @interface BillingResponseCode {
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int DEVELOPER_ERROR = 5;
        int ITEM_NOT_OWNED = 8;
    }

    private static final int DISCONNECTED = 0;
    private static final int CONNECTED = 1;
    private static final int CLOSED = 2;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile int state = DISCONNECTED;

    private BillingClient() {
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    private boolean isReady() {
        return state == CONNECTED;
    }

    /** Connects (OK); a client whose connection was ended can't connect again (DEVELOPER_ERROR). */
    public void startConnection(final BillingClientStateListener listener) {
        final BillingResult result;
        if (state == CLOSED) {
            result = new BillingResult(BillingResponseCode.DEVELOPER_ERROR);
        } else {
            state = CONNECTED;
            result = new BillingResult(BillingResponseCode.OK);
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onBillingSetupFinished(result);
            }
        });
    }

    public void endConnection() {
        state = CLOSED;
    }

    /**
     * The purchases the user owns of that type: always none. SERVICE_DISCONNECTED before
     * startConnection; DEVELOPER_ERROR for a type other than INAPP/SUBS.
     */
    public void queryPurchasesAsync(String skuType, final PurchasesResponseListener listener) {
        final BillingResult result;
        if (!isReady()) {
            result = new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED);
        } else if (!SkuType.INAPP.equals(skuType) && !SkuType.SUBS.equals(skuType)) {
            result = new BillingResult(BillingResponseCode.DEVELOPER_ERROR);
        } else {
            result = new BillingResult(BillingResponseCode.OK);
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onQueryPurchasesResponse(result, Purchase.none());
            }
        });
    }

    /**
     * Nothing was bought, so there is nothing to consume: ITEM_NOT_OWNED when connected (an empty
     * token is a DEVELOPER_ERROR).
     */
    public void consumeAsync(final ConsumeParams params, final ConsumeResponseListener listener) {
        final BillingResult result;
        if (!isReady()) {
            result = new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED);
        } else if (params.getPurchaseToken().isEmpty()) {
            result = new BillingResult(BillingResponseCode.DEVELOPER_ERROR);
        } else {
            result = new BillingResult(BillingResponseCode.ITEM_NOT_OWNED);
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onConsumeResponse(result, params.getPurchaseToken());
            }
        });
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;
        private boolean pendingPurchases;

        private Builder(Context context) {
            if (context == null) {
                throw new IllegalArgumentException("Please provide a valid Context.");
            }
        }

        /** Required; no purchase flow exists here, so it is never called. */
        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            this.pendingPurchases = true;
            return this;
        }

        public BillingClient build() {
            if (listener == null) {
                throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            }
            if (!pendingPurchases) {
                throw new IllegalArgumentException("Support for pending purchases must be enabled. Enable this by calling 'enablePendingPurchases()' on BillingClientBuilder.");
            }
            return new BillingClient();
        }
    }
}
