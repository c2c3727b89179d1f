// Stand-in for Google Play Billing's com.android.billingclient.api.Purchase (the billing library is not
// served here). Nothing can be bought in this build: it reports no purchases.
package com.android.billingclient.api;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** A purchase as the store describes it in JSON. This build never reports one. */
public class Purchase {

    public @interface PurchaseState {
        int UNSPECIFIED_STATE = 0;
        int PURCHASED = 1;
        int PENDING = 2;
    }

    private final JSONObject json;

    Purchase(JSONObject json) {
        this.json = json;
    }

    public String getPurchaseToken() {
        return json.optString("purchaseToken");
    }

    /** 0 in the JSON is purchased, 4 pending, anything else unspecified. */
    public int getPurchaseState() {
        switch (json.optInt("purchaseState", -1)) {
            case 0:
                return PurchaseState.PURCHASED;
            case 4:
                return PurchaseState.PENDING;
            default:
                return PurchaseState.UNSPECIFIED_STATE;
        }
    }

    /** What the store holds for this build's user: nothing. */
    static List<Purchase> none() {
        return new ArrayList<>();
    }
}
