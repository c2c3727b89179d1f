package com.calvotro.clover_cloud.models.user_entities;

/**
 * Answer to sign-in and sign-up: the new auth token and the signed-in user.
 */
public class CSSignInEntity extends CSBaseUserEntity {

    private String auth_token;
    private CSUserEntity user;

    public String getAuth_token() {
        return auth_token;
    }

    public CSUserEntity getUser() {
        return user;
    }
}
