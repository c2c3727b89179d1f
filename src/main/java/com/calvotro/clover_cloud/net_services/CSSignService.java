package com.calvotro.clover_cloud.net_services;

import com.calvotro.clover_cloud.models.CSSignedModel;
import com.calvotro.clover_cloud.models.user_entities.CSMarkPaidEntity;

import java.util.HashMap;
import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.QueryMap;

/**
 * Alipay order signing on the sign host. The order answer carries req_params for the payment
 * SDK; the confirmation answers the product state, which stays unpaid here.
 */
public interface CSSignService {

    @POST("/api/sign/alipay/{id}")
    Call<CSSignedModel> requestAlipay(@Path("id") String id,
                                      @QueryMap Map<String, String> query,
                                      @Body HashMap<String, String> data);

    @POST("/api/sign/alipay/{id}/confirm")
    Call<CSMarkPaidEntity> requestAlipaySuccess(@Path("id") String orderId,
                                                @QueryMap Map<String, String> query,
                                                @Body HashMap<String, String> data);
}
