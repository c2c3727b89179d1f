/*
 * Retrofit interface for the content endpoints that NetController calls: list pages per category
 * and language, entries related to one entry, search, category info, and exchanging a cloud token
 * for list data. Path values are marked encoded, so Retrofit inserts them without
 * percent-encoding, and extras become query parameters.
 */
package com.calvotro.jewel.net;

import com.calvotro.jewel.models.ListDataModel;

import java.util.List;
import java.util.Map;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.QueryMap;

public interface ListService
{
    @GET("/app/jewel/list/{category}/{lang}")
    Call<List<ListDataModel>> listDatas(@Path(value = "category", encoded = true) String category,
                                        @Path(value = "lang", encoded = true) String lang,
                                        @QueryMap Map<String, String> extras);

    /**
     * Returns the raw body because the answer is a JSON object keyed by entry_id, which
     * NetController unwraps itself.
     */
    @GET("/api/news/related/{entry_id}/{lang}")
    Call<ResponseBody> listRelates(@Path(value = "entry_id", encoded = true) String entry_id,
                                   @Path(value = "lang", encoded = true) String lang,
                                        @QueryMap Map<String, String> extras);

    @GET("/app/jewel/search/{lang}")
    Call<List<ListDataModel>> searchData(@Path(value = "lang", encoded = true) String lang,
                                        @QueryMap Map<String, String> extras);

    @GET("/app/jewel/category/jewel")
    Call<ResponseBody> requestCategoryInfo(@QueryMap Map<String, String> extras);

    /**
     * Form-encoded POST: fields go in the body and extras stay in the query.
     */
    @FormUrlEncoded
    @POST("/api/cloud/list/exchange")
    Call<List<ListDataModel>> listDatasByCloudToken(@FieldMap Map<String, String> fields,
                                                    @QueryMap Map<String, String> extras);

}
