package com.calvotro.clover_cloud.models.user_entities;

/**
 * The "alert" block a user-host answer may carry; only its title is shown.
 */
public class CSAlertEntity {

    private String title;

    public String getTitle() {
        return title;
    }
}
