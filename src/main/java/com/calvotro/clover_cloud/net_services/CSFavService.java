package com.calvotro.clover_cloud.net_services;

import com.calvotro.clover_cloud.models.CSFavModel;

import java.util.Map;

import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;

/**
 * Favourite endpoints on the fav host, for the product key in {app}. Bodies are encoded with the
 * sync time sent in the icty-time header when encoded is "1", and plain JSON when it is "0".
 * Answers are {entries:{cloudToken:{favs_count_str, faved}}}, encoded unless the query has raw=1.
 */
public interface CSFavService {

    /**
     * Body {"reses":"token1,token2,"}: counts and the signed-in user's state for those tokens.
     */
    @POST("/api/favs/{app}/entries")
    Call<CSFavModel> listFavInfos(@Path("app") String app,
                                  @Body RequestBody body,
                                  @Header("icty-time") String timestamp,
                                  @Query("encoded") String encoded,
                                  @QueryMap Map<String, String> query);

    /**
     * The signed-in user's favourites, filtered by include_types or exclude_types.
     */
    @GET("/api/favs/{app}/user")
    Call<CSFavModel> listUserFavInfos(@Path("app") String app,
                                      @QueryMap Map<String, String> query);

    /**
     * Body {"favorites":{token:{"fav":"1"}}} to like, {token:{"_delete":"1"}} to unlike.
     */
    @POST("/api/favs/{app}/update")
    Call<CSFavModel> updateFavInfos(@Path("app") String app,
                                    @Body RequestBody body,
                                    @Header("icty-time") String timestamp,
                                    @Query("encoded") String encoded,
                                    @QueryMap Map<String, String> query);
}
