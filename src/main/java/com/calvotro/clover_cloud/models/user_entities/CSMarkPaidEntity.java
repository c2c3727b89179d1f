package com.calvotro.clover_cloud.models.user_entities;

import java.util.Map;

/**
 * Answer to a reported purchase: per product key, the count of paid products.
 */
public class CSMarkPaidEntity extends CSBaseUserEntity {

    private Map<String, Integer> products_info;

    public Map<String, Integer> getProducts_info() {
        return products_info;
    }
}
