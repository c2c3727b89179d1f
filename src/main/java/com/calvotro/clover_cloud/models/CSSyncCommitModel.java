package com.calvotro.clover_cloud.models;

/**
 * One commit pulled from the sync host. data is the app's own JSON for the change.
 */
public class CSSyncCommitModel {

    private String id;
    private String data;

    public String getId() {
        return id;
    }

    public String getData() {
        return data;
    }
}
