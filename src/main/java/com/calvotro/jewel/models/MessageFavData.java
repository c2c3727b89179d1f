package com.calvotro.jewel.models;

import com.calvotro.clover_cloud.models.CSFavModel;

/**
 * EventBus event with the known favourite counts and states (keyed by cloud token) for the list of
 * category. updateUser is set when the signed-in user's own favourites changed, so the lists of
 * the user's favourites should load again.
 */
public class MessageFavData
{
    private final String category;
    private final CSFavModel favModel;
    private final boolean updateUser;

    public MessageFavData(String category, CSFavModel favModel, boolean updateUser)
    {
        this.category = category;
        this.favModel = favModel;
        this.updateUser = updateUser;
    }

    public String getCategory()
    {
        return category;
    }

    public CSFavModel getFavModel()
    {
        return favModel;
    }

    public boolean isUpdateUser()
    {
        return updateUser;
    }
}
