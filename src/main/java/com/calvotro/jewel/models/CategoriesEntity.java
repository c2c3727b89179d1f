/*
 * Holds two lists of category items, one for the iphone key and one for magazine_jewel, set
 * through setters that return this so that calls can be chained.
 */
package com.calvotro.jewel.models;

import java.util.List;

public class CategoriesEntity
{
    private List<RealmCateInfoItem> iphone;
    private List<RealmCateInfoItem> magazine_jewel;

    public List<RealmCateInfoItem> getIphone()
    {
        return iphone;
    }

    /**
     * getMagazine and setMagazine read and write the magazine_jewel field.
     */
    public List<RealmCateInfoItem> getMagazine()
    {
        return magazine_jewel;
    }

    public CategoriesEntity setIphone(final List<RealmCateInfoItem> iphone)
    {
        this.iphone = iphone;
        return this;
    }

    public CategoriesEntity setMagazine(final List<RealmCateInfoItem> magazine_jewel)
    {
        this.magazine_jewel = magazine_jewel;
        return this;
    }
}
