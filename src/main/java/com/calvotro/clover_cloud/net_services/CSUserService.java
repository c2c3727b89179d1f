package com.calvotro.clover_cloud.net_services;

import com.calvotro.clover_cloud.models.user_entities.CSMarkPaidEntity;
import com.calvotro.clover_cloud.models.user_entities.CSRefreshUserEntity;
import com.calvotro.clover_cloud.models.user_entities.CSUpdateUserEntity;

import java.util.Map;

import okhttp3.MultipartBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Path;

/**
 * Account endpoints on the user host. Every call goes through CSBaseCallAdapterFactory, so error
 * bodies ({errors:[{message}], alert:{title}}) reach the user-state listener. The device map holds
 * the bracketed form keys device[device_model], device[device_uuid] and device[device_name].
 * Retrofit leaves out a @Field whose value is null, so a null bio or location is not changed.
 */
public interface CSUserService {

    /**
     * Raw body, parsed by the sign-in callback: {success, auth_token, user}.
     */
    @FormUrlEncoded
    @POST("/api/users/sign_in")
    Call<ResponseBody> signIn(@Field("user[login]") String name,
                              @Field("user[password]") String password,
                              @FieldMap Map<String, String> deviceInfo);

    @FormUrlEncoded
    @POST("/api/users/sign_up")
    Call<ResponseBody> signUp(@Field("user[username]") String name,
                              @Field("user[password]") String password,
                              @Field("user[email]") String email,
                              @FieldMap Map<String, String> deviceInfo);

    /**
     * Revokes the token on the server.
     */
    @FormUrlEncoded
    @POST("/api/users/sign_out")
    Call<ResponseBody> signOut(@Field("auth_token") String token,
                               @FieldMap Map<String, String> deviceInfo);

    @GET("/api/users/me")
    Call<CSRefreshUserEntity> refreshUser();

    @FormUrlEncoded
    @POST("/api/users/me")
    Call<CSUpdateUserEntity> updateUser(@Field("user[nickname]") String nick,
                                        @Field("user[info][bio]") String bio,
                                        @Field("user[info][location]") String location,
                                        @FieldMap Map<String, String> extras);

    /**
     * The part is named "avatar" and carries a JPEG or PNG image.
     */
    @Multipart
    @POST("/api/users/me/avatar")
    Call<CSUpdateUserEntity> updateAvatar(@Part MultipartBody.Part avatar);

    /**
     * The part is named "cover" and carries a JPEG or PNG image.
     */
    @Multipart
    @POST("/api/users/me/cover")
    Call<CSUpdateUserEntity> updateCover(@Part MultipartBody.Part cover);

    @FormUrlEncoded
    @POST("/api/users/me/mark_paid")
    Call<CSMarkPaidEntity> markPaid(@Field("order_id") String orderId,
                                    @Field("product_id") String productId,
                                    @Field("purchase_token") String token,
                                    @FieldMap Map<String, String> extras);

    @FormUrlEncoded
    @POST("/api/users/devices")
    Call<ResponseBody> putDevicesInfo(@FieldMap Map<String, String> deviceInfo);

    /**
     * Answers {success, cookie, session_id} and sets the session cookie that the account web pages
     * (/m/users/...) need.
     */
    @FormUrlEncoded
    @POST("/api/users/session")
    Call<ResponseBody> requestSession(@Field("device_id") String deviceId,
                                      @FieldMap Map<String, String> deviceInfo);

    /**
     * Raw body: {entries:[{token, url, read, user_nickname, user_username, user_avatar_url, title,
     * summary, published_at}]}.
     */
    @GET("/api/users/me/inbox")
    Call<ResponseBody> requestInbox();

    @POST("/api/users/me/inbox/{token}/read")
    Call<ResponseBody> requestInboxReaded(@Path("token") String token);
}
