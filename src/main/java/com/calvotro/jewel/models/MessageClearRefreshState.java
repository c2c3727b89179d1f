package com.calvotro.jewel.models;

/**
 * EventBus event: the lists should load from the network again the next time they are shown.
 */
public class MessageClearRefreshState
{
}
