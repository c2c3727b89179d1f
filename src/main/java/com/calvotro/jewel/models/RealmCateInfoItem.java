package com.calvotro.jewel.models;

import io.realm.RealmObject;

/**
 * One category of the category tree. alias is the list alias the category opens, title its label
 * and cover its image. Root categories (is_root 1) group the others and are not listed.
 */
public class RealmCateInfoItem extends RealmObject
{
    private String alias;
    private String title;
    private String cover;
    private int is_root;

    public String getAlias()
    {
        return alias;
    }

    public String getTitle()
    {
        return title;
    }

    public String getCover()
    {
        return cover;
    }

    public int getIs_root()
    {
        return is_root;
    }
}
