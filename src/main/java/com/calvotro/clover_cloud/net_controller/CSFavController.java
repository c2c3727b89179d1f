/*
 * Thin static wrappers: each turns its arguments into one asynchronous CSFavService call and hands
 * the answer to the caller's callback unchanged.
 */
package com.calvotro.clover_cloud.net_controller;

import com.calvotro.clover_cloud.models.CSFavModel;
import com.calvotro.clover_cloud.net_services.CSFavService;

import java.util.HashMap;
import java.util.Map;

import okhttp3.RequestBody;
import retrofit2.Callback;

/**
 * Sends the favourite calls of CSFavService for the app key pAppKey. An encoded body was hazed
 * with pTimestamp as salt, which goes out as the salt header.
 */
public class CSFavController {

    /**
     * Gives the service an empty map when the caller has no extra query parameters, so none of the
     * calls receives null.
     */
    private static Map<String, String> query(Map<String, String> pQuery) {
        return pQuery != null ? pQuery : new HashMap<>();
    }

    public static void listFavInfos(CSFavService pService, String pAppKey, Callback<CSFavModel> pCallback,
                                    RequestBody pBody, String pTimestamp, boolean pIsEncoded, Map<String, String> pQuery) {
        // The encoded flag goes out as the string "1" or "0". The body and timestamp pass through
        // untouched, so an encoded body must have been hazed with this same timestamp.
        pService.listFavInfos(pAppKey, pBody, pTimestamp, pIsEncoded ? "1" : "0", query(pQuery)).enqueue(pCallback);
    }

    public static void listUserFavInfos(CSFavService pService, String pAppKey, Callback<CSFavModel> pCallback,
                                        Map<String, String> pQuery) {
        // Unlike the other two calls, this one sends no body, timestamp or encoded flag.
        pService.listUserFavInfos(pAppKey, query(pQuery)).enqueue(pCallback);
    }

    public static void updateFavInfos(CSFavService pService, String pAppKey, Callback<CSFavModel> pCallback,
                                      RequestBody pBody, String pTimestamp, boolean pIsEncoded, Map<String, String> pQuery) {
        pService.updateFavInfos(pAppKey, pBody, pTimestamp, pIsEncoded ? "1" : "0", query(pQuery)).enqueue(pCallback);
    }
}
