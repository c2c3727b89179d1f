package com.calvotro.clover_cloud.models.user_entities;

/**
 * Fields every user-host answer may carry: the success flag and an alert to show.
 */
public class CSBaseUserEntity {

    private boolean success;
    private CSAlertEntity alert;

    public boolean isSuccess() {
        return success;
    }

    public CSAlertEntity getAlert() {
        return alert;
    }
}
