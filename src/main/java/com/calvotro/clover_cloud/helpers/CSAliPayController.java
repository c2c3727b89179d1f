package com.calvotro.clover_cloud.helpers;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.calvotro.clover_cloud.R;

import java.util.Map;

/**
 * Hands a server-signed order to the Alipay SDK and shows how the payment ended. Only the
 * sign host's confirmation (CSCloudNetController.requestAlipaySuccess) makes an order paid.
 */
public class CSAliPayController {

    private static final String STATUS_SUCCESS = "9000";
    private static final String STATUS_PROCESSING = "8000";
    private static final String STATUS_CANCELLED = "6001";

    private static CSAliPayController sInstance;

    private final Context mContext;

    private CSAliPayController(Context pContext) {
        mContext = pContext.getApplicationContext();
    }

    public static synchronized CSAliPayController getInstance(Activity pActivity) {
        if (sInstance == null) {
            sInstance = new CSAliPayController(pActivity);
        }
        return sInstance;
    }

    /**
     * payV2 blocks until the user leaves the pay screen, so it runs on the pool; the outcome is
     * shown on the main thread.
     */
    public void dealWithSignedAliParams(final Activity pActivity, final String pOrderInfo) {
        CSCloudThreadpoolHelper.getInstance().execute(() -> {
            Map<String, String> lResult = new PayTask(pActivity).payV2(pOrderInfo, true);
            final String lStatus = lResult != null ? lResult.get("resultStatus") : null;
            new CSCloudThreadpoolHelper.MainThreadExecutor().execute(() -> showResult(lStatus));
        });
    }

    private void showResult(String pStatus) {
        int lTextId;
        if (STATUS_SUCCESS.equals(pStatus)) {
            lTextId = R.string.cs_pay_success;
        } else if (STATUS_PROCESSING.equals(pStatus)) {
            lTextId = R.string.cs_pay_processing;
        } else if (STATUS_CANCELLED.equals(pStatus)) {
            lTextId = R.string.cs_pay_cancelled;
        } else {
            lTextId = R.string.cs_pay_failed;
        }
        Toast.makeText(mContext, lTextId, Toast.LENGTH_SHORT).show();
    }
}
