package com.calvotro.clover_cloud.net_controller;

import com.calvotro.clover_cloud.models.CSSyncResponseModel;
import com.calvotro.clover_cloud.net_services.CSSyncService;

import java.util.HashMap;
import java.util.Map;

import okhttp3.RequestBody;
import retrofit2.Callback;

/**
 * Sends the sync calls of CSSyncService.
 */
public class CSSyncController {

    /**
     * Pulls the host's state.
     *
     * @param pIsEncoded false asks for a plain answer (raw=1)
     * @param pSince     last sync time in ms; null keeps the one in pQuery, if any
     */
    public static void getUserState(CSSyncService pService, Callback<CSSyncResponseModel> pCallback,
                                    boolean pIsEncoded, String pSince, Map<String, String> pQuery) {
        Map<String, String> lQuery = pQuery != null ? pQuery : new HashMap<>();
        if (!pIsEncoded) {
            lQuery.put("raw", "1");
        }
        if (pSince != null) {
            lQuery.put("since", pSince);
        }
        pService.getUserState(lQuery).enqueue(pCallback);
    }

    /**
     * @param pSyncTime the salt the body was hazed with (sent as the salt header)
     */
    public static void pushSyncData(CSSyncService pService, Callback<CSSyncResponseModel> pCallback, RequestBody pBody,
                                    String pSyncTime, boolean pIsEncoded, Map<String, String> pQuery) {
        pService.pushSyncData(pBody, pSyncTime, pIsEncoded ? "1" : "0",
                pQuery != null ? pQuery : new HashMap<>()).enqueue(pCallback);
    }
}
