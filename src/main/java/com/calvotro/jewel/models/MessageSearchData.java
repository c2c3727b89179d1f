package com.calvotro.jewel.models;

import java.util.List;

/**
 * EventBus event with one page of search results. The no-argument form reports a failed search:
 * no list and page 0.
 */
public class MessageSearchData
{
    private final List<ListDataModel> listDataModel;
    private final int page;

    public MessageSearchData()
    {
        this(null, 0);
    }

    public MessageSearchData(List<ListDataModel> listDataModel, int page)
    {
        this.listDataModel = listDataModel;
        this.page = page;
    }

    public List<ListDataModel> getListDataModel()
    {
        return listDataModel;
    }

    public int getPage()
    {
        return page;
    }
}
