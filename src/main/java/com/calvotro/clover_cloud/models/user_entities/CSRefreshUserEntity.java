package com.calvotro.clover_cloud.models.user_entities;

import java.util.Map;

/**
 * Answer to a user refresh: the user and, per product key, the count of paid products.
 */
public class CSRefreshUserEntity extends CSBaseUserEntity {

    private CSUserEntity user;
    private Map<String, Integer> products_info;

    public CSUserEntity getUser() {
        return user;
    }

    public Map<String, Integer> getProducts_info() {
        return products_info;
    }
}
