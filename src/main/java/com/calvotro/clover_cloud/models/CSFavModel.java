package com.calvotro.clover_cloud.models;

import java.util.Map;

/**
 * Favourite state of entries, keyed by their cloud token.
 */
public class CSFavModel {

    private Map<String, CSFavInfoModel> entries;

    public Map<String, CSFavInfoModel> getEntries() {
        return entries;
    }

    public void setEntries(Map<String, CSFavInfoModel> entries) {
        this.entries = entries;
    }
}
