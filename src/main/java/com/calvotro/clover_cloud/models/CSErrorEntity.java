/*
 * Holds the parsed error body of a user-host answer through getters only; either part may be null
 * when the body leaves it out.
 */
package com.calvotro.clover_cloud.models;

import com.calvotro.clover_cloud.models.user_entities.CSAlertEntity;
import com.calvotro.clover_cloud.models.user_entities.CSErrorsEntity;

import java.util.List;

/**
 * Body of a failed user-host answer: {"errors":[{"message":..}],"alert":{"title":..}}.
 */
public class CSErrorEntity {

    private List<CSErrorsEntity> errors;
    private CSAlertEntity alert;

    public List<CSErrorsEntity> getErrors() {
        return errors;
    }

    public CSAlertEntity getAlert() {
        return alert;
    }
}
