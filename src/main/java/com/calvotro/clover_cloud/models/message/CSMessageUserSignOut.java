package com.calvotro.clover_cloud.models.message;

/**
 * EventBus message: the stored user and token have been cleared.
 */
public class CSMessageUserSignOut {
}
