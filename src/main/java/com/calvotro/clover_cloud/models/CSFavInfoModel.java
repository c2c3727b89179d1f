package com.calvotro.clover_cloud.models;

import com.calvotro.clover_cloud.helpers.CSBooleanSerializer;
import com.google.gson.annotations.JsonAdapter;

/**
 * One entry's favourite count (as display text) and whether the signed-in user likes it.
 */
public class CSFavInfoModel {

    private String favs_count_str;
    // The fav client's Gson has no boolean serializer, so the 1/0 forms are accepted here.
    @JsonAdapter(CSBooleanSerializer.class)
    private boolean faved;

    public String getFavs_count_str() {
        return favs_count_str;
    }

    public boolean isFaved() {
        return faved;
    }
}
