package com.calvotro.clover_app.net;

import java.util.Map;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.QueryMap;
import retrofit2.http.Url;

/**
 * App-host calls. Every URL is absolute (from CSBaseApiController or an entry's tracking URL), so
 * the Retrofit base URL is not used.
 */
public interface CSAppService {

    @GET
    Call<ResponseBody> getByUrl(@Url String url, @QueryMap Map<String, String> params);

    /**
     * The phone fields go in a form body, the shared parameters in the query string.
     */
    @FormUrlEncoded
    @POST
    Call<ResponseBody> postPhoneInfo(@Url String url, @FieldMap Map<String, String> phoneInfo,
                                     @QueryMap Map<String, String> params);
}
