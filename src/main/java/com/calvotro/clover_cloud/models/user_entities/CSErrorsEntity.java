package com.calvotro.clover_cloud.models.user_entities;

/**
 * One element of the "errors" list of a failed user-host answer.
 */
public class CSErrorsEntity {

    private String message;

    public String getMessage() {
        return message;
    }
}
