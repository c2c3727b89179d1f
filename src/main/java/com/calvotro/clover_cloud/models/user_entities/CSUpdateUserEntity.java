package com.calvotro.clover_cloud.models.user_entities;

/**
 * Answer to a profile, avatar or cover update: the user as the server now keeps it.
 */
public class CSUpdateUserEntity extends CSBaseUserEntity {

    private CSUserEntity user;

    public CSUserEntity getUser() {
        return user;
    }
}
