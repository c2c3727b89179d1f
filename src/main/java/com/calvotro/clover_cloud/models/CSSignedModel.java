package com.calvotro.clover_cloud.models;

/**
 * A server-signed payment order; req_params is the order string handed to the payment SDK.
 */
public class CSSignedModel {

    private String req_params;

    public String getReq_params() {
        return req_params;
    }
}
