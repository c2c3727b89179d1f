package com.calvotro.clover_cloud.models.message;

import com.calvotro.clover_cloud.models.user_entities.CSUserEntity;

/**
 * EventBus message: a user refresh ended. The user is null when the refresh failed.
 */
public class CSMessageUserRefresh {

    private CSUserEntity mUserEntity;

    public CSMessageUserRefresh() {
    }

    public CSMessageUserRefresh(CSUserEntity pUserEntity) {
        mUserEntity = pUserEntity;
    }

    public CSUserEntity getUserEntity() {
        return mUserEntity;
    }
}
