package com.calvotro.jewel.models;

/**
 * EventBus event: share the entry shown in the reader, with this image instead of its cover.
 */
public class MessageShareImage
{
    private final String imageUrl;

    public MessageShareImage(String imageUrl)
    {
        this.imageUrl = imageUrl;
    }

    public String getImageUrl()
    {
        return imageUrl;
    }
}
