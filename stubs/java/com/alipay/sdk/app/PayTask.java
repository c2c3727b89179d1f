// Stand-in for the Alipay SDK's com.alipay.sdk.app.PayTask (the SDK is not served here). Payment
// is not possible in this build: every order comes back unpaid.
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

/** Takes a signed order string and answers with the result of paying it, which is never "paid". */
public class PayTask {

    /** Result status for an order the user did not complete. */
    private static final String STATUS_CANCELLED = "6001";
    /** Result status for an order string that is missing. */
    private static final String STATUS_BAD_PARAMS = "4001";

    /** The activity would host the payment screen; there is none here. */
    public PayTask(Activity activity) {
    }

    /**
     * Answers with the keys "resultStatus", "result" and "memo". No payment screen exists here, so
     * an order is never paid: it comes back cancelled ("6001"), or "4001" when orderInfo is empty.
     * "result" (what a paid order would carry for the server to verify) is always empty.
     */
    public Map<String, String> payV2(String orderInfo, boolean isShowPayLoading) {
        Map<String, String> result = new HashMap<>();
        if (orderInfo == null || orderInfo.trim().isEmpty()) {
            result.put("resultStatus", STATUS_BAD_PARAMS);
            result.put("memo", "The order information is empty.");
        } else {
            result.put("resultStatus", STATUS_CANCELLED);
            result.put("memo", "Payment is not available in this build; the order was not paid.");
        }
        result.put("result", "");
        return result;
    }
}
