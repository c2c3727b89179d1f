package com.calvotro.jewel.models;

/**
 * EventBus event carrying the category tree, first from the stored copy, then from the network.
 */
public class MessageCategoryInfo
{
    private final CateInfoModel cateInfoModel;

    public MessageCategoryInfo(CateInfoModel cateInfoModel)
    {
        this.cateInfoModel = cateInfoModel;
    }

    public CateInfoModel getCateInfoModel()
    {
        return cateInfoModel;
    }
}
