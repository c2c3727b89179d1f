/*
 * Immutable carrier that hands one inbox answer to event subscribers; the entity is stored as
 * given, without a null check.
 */
package com.calvotro.clover_cloud.models.message;

import com.calvotro.clover_cloud.models.CSInboxEntity;

/**
 * EventBus message: the inbox has arrived.
 */
public class CSMessageInbox {

    private final CSInboxEntity mInboxEntity;

    public CSMessageInbox(CSInboxEntity pInboxEntity) {
        mInboxEntity = pInboxEntity;
    }

    public CSInboxEntity getInboxEntity() {
        return mInboxEntity;
    }
}
