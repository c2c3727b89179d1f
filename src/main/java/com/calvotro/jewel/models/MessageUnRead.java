package com.calvotro.jewel.models;

/**
 * EventBus event: an unread check could not reach the server, so no count is known.
 */
public class MessageUnRead
{
}
