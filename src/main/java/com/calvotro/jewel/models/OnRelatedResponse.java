package com.calvotro.jewel.models;

import java.util.List;

/**
 * Receives the entries related to one entry.
 */
public interface OnRelatedResponse
{
    void onResponse(List<ListDataModel> listDataModels);
}
