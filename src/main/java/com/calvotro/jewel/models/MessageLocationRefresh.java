package com.calvotro.jewel.models;

/**
 * EventBus event: a new position was stored in SharedPreferencesHelper.
 */
public class MessageLocationRefresh
{
}
