package com.calvotro.clover_cloud.net_services;

import com.calvotro.clover_cloud.models.CSSyncResponseModel;

import java.util.Map;

import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;

/**
 * Sync endpoints. HTTP 304 means nothing is new; other answers are
 * {success, total_pages, next_page, commits}, encoded unless the query has raw=1.
 */
public interface CSSyncService {

    /**
     * Query since (last sync time, ms) and page pull the commits stored after that time.
     */
    @GET("/api/sync/state")
    Call<CSSyncResponseModel> getUserState(@QueryMap Map<String, String> query);

    /**
     * The body is the commit JSON, encoded with syncTime when encoded is "1".
     */
    @POST("/api/sync/commits")
    Call<CSSyncResponseModel> pushSyncData(@Body RequestBody body,
                                           @Header("icty-time") String syncTime,
                                           @Query("encoded") String encoded,
                                           @QueryMap Map<String, String> query);
}
