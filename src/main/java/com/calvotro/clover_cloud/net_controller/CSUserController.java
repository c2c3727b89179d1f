/*
 * Wraps each account request in a static method that normalises its form fields, builds any
 * multipart or extra data, and enqueues the call, leaving the answer to the caller's callback.
 * Every form map passes through fields(), which copies it into a fresh map, so callers may pass
 * null and their own maps are never changed. requestSessionCookie is the one call that reads its
 * answer itself, turning the JSON into a cookie and a session id for its listener.
 */
package com.calvotro.clover_cloud.net_controller;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;

import com.calvotro.clover_cloud.models.user_entities.CSMarkPaidEntity;
import com.calvotro.clover_cloud.models.user_entities.CSRefreshUserEntity;
import com.calvotro.clover_cloud.models.user_entities.CSUpdateUserEntity;
import com.calvotro.clover_cloud.net_services.CSUserService;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Sends the account calls of CSUserService. Answers reach the given callbacks on the main thread
 * (through CSBaseCallAdapterFactory).
 */
public class CSUserController {

    /**
     * Called only after a successful answer whose JSON holds a non-null cookie; it is never called
     * on failure.
     */
    public interface OnSessionResponseListener {
        /**
         * @param pCookie    the session cookie ("name=value") for the account web pages
         * @param pSessionId the session id inside it
         */
        void onSessionLoad(String pCookie, String pSessionId);
    }

    /**
     * Form maps may not hold nulls, and may be absent.
     */
    private static Map<String, String> fields(Map<String, String> pMap) {
        // Builds a new map every time, so putDevicesInfo can add keys to it. Entries with a null
        // key or value are dropped, so {"device[id]":"a","device[name]":null} becomes
        // {"device[id]":"a"}.
        Map<String, String> lFields = new HashMap<>();
        if (pMap != null) {
            for (Map.Entry<String, String> lEntry : pMap.entrySet()) {
                if (lEntry.getKey() != null && lEntry.getValue() != null) {
                    lFields.put(lEntry.getKey(), lEntry.getValue());
                }
            }
        }
        return lFields;
    }

    public static void signInWithName(CSUserService pService, Callback<ResponseBody> pCallback,
                                      String pName, String pPassWord, Map<String, String> pDeviceInfo) {
        // The callback gets the raw ResponseBody, so the caller parses the sign-in answer itself.
        pService.signIn(pName, pPassWord, fields(pDeviceInfo)).enqueue(pCallback);
    }

    public static void signOutWithToken(CSUserService pService, Callback<ResponseBody> pCallback,
                                        String pToken, Map<String, String> pDeviceInfo) {
        pService.signOut(pToken, fields(pDeviceInfo)).enqueue(pCallback);
    }

    public static void signUpWithName(CSUserService pService, Callback<ResponseBody> pCallback, String pName,
                                      String pPassWord, String pEmail, Map<String, String> pDeviceInfo) {
        pService.signUp(pName, pPassWord, pEmail, fields(pDeviceInfo)).enqueue(pCallback);
    }

    /**
     * A null nickname, bio or location is left unchanged on the server.
     */
    public static void updateUser(CSUserService pService, Callback<CSUpdateUserEntity> pCallback, String pNick,
                                  String pBio, String pLocation, Map<String, String> pExtras) {
        pService.updateUser(pNick, pBio, pLocation, fields(pExtras)).enqueue(pCallback);
    }

    public static void updateCover(CSUserService pService, Callback<CSUpdateUserEntity> pCallback, Bitmap pBitmap) {
        // A null bitmap sends nothing and the callback is never called, so a caller waiting on it
        // hears nothing.
        if (pBitmap != null) {
            pService.updateCover(toJpegPart("cover", pBitmap)).enqueue(pCallback);
        }
    }

    public static void updateAvatar(CSUserService pService, Callback<CSUpdateUserEntity> pCallback, Bitmap pBitmap) {
        if (pBitmap != null) {
            pService.updateAvatar(toJpegPart("avatar", pBitmap)).enqueue(pCallback);
        }
    }

    /**
     * Compresses the whole bitmap to JPEG at quality 90 in memory. The part name doubles as the
     * file name stem, so "cover" is sent as cover.jpg.
     */
    private static MultipartBody.Part toJpegPart(String pName, Bitmap pBitmap) {
        ByteArrayOutputStream lStream = new ByteArrayOutputStream();
        pBitmap.compress(Bitmap.CompressFormat.JPEG, 90, lStream);
        return MultipartBody.Part.createFormData(pName, pName + ".jpg",
                RequestBody.create(MediaType.parse("image/jpeg"), lStream.toByteArray()));
    }

    public static void refreshUser(CSUserService pService, Callback<CSRefreshUserEntity> pCallback) {
        pService.refreshUser().enqueue(pCallback);
    }

    public static void markPaid(CSUserService pService, Callback<CSMarkPaidEntity> pCallback, String pOrderId,
                                String pProductId, String pToken, Map<String, String> pExtras) {
        // Reports a store purchase by order id, product id and purchase token; the answer's
        // products_info carries the paid counts.
        pService.markPaid(pOrderId, pProductId, pToken, fields(pExtras)).enqueue(pCallback);
    }

    /**
     * The device map plus the OS and app versions.
     */
    public static void putDevicesInfo(CSUserService pService, Context pContext, Callback<ResponseBody> pCallback,
                                      Map<String, String> pDeviceInfo) {
        Map<String, String> lFields = fields(pDeviceInfo);
        // Added after the caller's fields, so it overwrites any caller value under the same key.
        // SDK_INT is sent as a number string; for example, API 33 gives "33".
        lFields.put("device[os_version]", String.valueOf(Build.VERSION.SDK_INT));
        if (pContext != null) {
            try {
                String lVersion = pContext.getPackageManager().getPackageInfo(pContext.getPackageName(), 0).versionName;
                // versionName can be null when the manifest sets none, and then the key is left
                // out.
                if (lVersion != null) {
                    lFields.put("device[app_version]", lVersion);
                }
            } catch (PackageManager.NameNotFoundException e) {
                // Own package: always found.
            }
        }
        pService.putDevicesInfo(lFields).enqueue(pCallback);
    }

    /**
     * The listener hears only of an answer that carries a cookie.
     */
    public static void requestSessionCookie(CSUserService pService, final OnSessionResponseListener pListener,
                                            String pDeviceId, Map<String, String> pDeviceInfo) {
        pService.requestSession(pDeviceId, fields(pDeviceInfo)).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // Retrofit leaves body() null for non-2xx answers, so error statuses end here
                // without a word.
                if (response.body() == null) {
                    return;
                }
                try {
                    // getAsJsonObject throws on a JSON array or primitive, and string() may throw
                    // on a broken stream; the catch below turns both into silence.
                    JsonObject lObject = JsonParser.parseString(response.body().string()).getAsJsonObject();
                    JsonElement lCookie = lObject.get("cookie");
                    JsonElement lSessionId = lObject.get("session_id");
                    // The session id is optional: {"cookie":"sid=abc"} still reaches the listener,
                    // with null as the id.
                    if (lCookie != null && !lCookie.isJsonNull() && pListener != null) {
                        pListener.onSessionLoad(lCookie.getAsString(),
                                lSessionId != null && !lSessionId.isJsonNull() ? lSessionId.getAsString() : null);
                    }
                } catch (Exception e) {
                    // An unreadable answer opens nothing.
                }
            }

            // Network failures are ignored, and the listener is not told.
            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
            }
        });
    }

    public static void requestInbox(CSUserService pService, Callback<ResponseBody> pCallback) {
        pService.requestInbox().enqueue(pCallback);
    }

    public static void requestInboxReaded(CSUserService pService, String pId, Callback<ResponseBody> pCallback) {
        // A null id sends nothing, and the callback never fires.
        if (pId != null) {
            pService.requestInboxReaded(pId).enqueue(pCallback);
        }
    }
}
