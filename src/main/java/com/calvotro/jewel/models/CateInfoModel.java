package com.calvotro.jewel.models;

/**
 * The category tree of GET /app/jewel/category/jewel: {"categories": {"iphone": [...], "magazine_jewel": [...]}}.
 */
public class CateInfoModel
{
    private CategoriesEntity categories;

    public CategoriesEntity getCategories()
    {
        return categories;
    }
}
