package com.calvotro.clover_cloud.net;

import android.util.Base64;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.TypeAdapter;
import com.google.gson.reflect.TypeToken;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import retrofit2.Converter;
import retrofit2.Retrofit;

/**
 * Gson converter for the fav and sync hosts, whose answers come "hazed":
 * {"salt":"<salt>","haze":"<Base64 of the UTF-8 JSON XOR-ed with the UTF-8 of key + salt>"}.
 * Any other body (raw=1 debug answers, error bodies) is read as plain JSON. Request objects go
 * out as plain JSON; hazed request bodies are built by the caller (CSCloudPresenter.encodeData).
 */
public final class CSHazeGsonConverterFactory extends Converter.Factory {

    /** Key of the sync host, and of CSCloudPresenter.encodeData without a key. */
    public static final String DEFAULT_KEY = "clover.haze.key.v1";

    private static final MediaType MEDIA_TYPE_JSON = MediaType.parse("application/json; charset=UTF-8");

    private final Gson mGson;
    private final String mKey;

    private CSHazeGsonConverterFactory(Gson pGson, String pKey) {
        mGson = pGson;
        mKey = pKey;
    }

    public static CSHazeGsonConverterFactory create(Gson pGson) {
        return create(pGson, DEFAULT_KEY);
    }

    public static CSHazeGsonConverterFactory create(Gson pGson, String pKey) {
        return new CSHazeGsonConverterFactory(pGson != null ? pGson : new Gson(), pKey);
    }

    /**
     * Base64 of the UTF-8 text XOR-ed with the repeated UTF-8 key.
     */
    public static String haze(String pText, String pKey) {
        return Base64.encodeToString(xor(pText.getBytes(StandardCharsets.UTF_8), pKey), Base64.NO_WRAP);
    }

    public static String unhaze(String pHazed, String pKey) {
        return new String(xor(Base64.decode(pHazed, Base64.DEFAULT), pKey), StandardCharsets.UTF_8);
    }

    private static byte[] xor(byte[] pData, String pKey) {
        byte[] lKey = pKey.getBytes(StandardCharsets.UTF_8);
        if (lKey.length == 0) {
            return pData;
        }
        for (int i = 0; i < pData.length; i++) {
            pData[i] = (byte) (pData[i] ^ lKey[i % lKey.length]);
        }
        return pData;
    }

    /**
     * The JSON inside a hazed answer, or the text itself when it is not one.
     */
    private String unwrap(String pText) {
        try {
            JsonElement lElement = JsonParser.parseString(pText);
            if (lElement.isJsonObject()) {
                JsonObject lObject = lElement.getAsJsonObject();
                JsonElement lHaze = lObject.get("haze");
                if (lHaze != null && lHaze.isJsonPrimitive() && lHaze.getAsJsonPrimitive().isString()) {
                    JsonElement lSalt = lObject.get("salt");
                    String lSaltText = lSalt != null && !lSalt.isJsonNull() ? lSalt.getAsString() : "";
                    return unhaze(lHaze.getAsString(), mKey + lSaltText);
                }
            }
        } catch (JsonParseException e) {
            // Not JSON at all: Gson reports it below.
        }
        return pText;
    }

    @Override
    public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations, Retrofit retrofit) {
        final TypeAdapter<?> lAdapter = mGson.getAdapter(TypeToken.get(type));
        return (Converter<ResponseBody, Object>) value -> {
            try {
                String lText = value.string();
                if (lText.trim().isEmpty()) {
                    return null;
                }
                return lAdapter.fromJson(unwrap(lText));
            } finally {
                value.close();
            }
        };
    }

    @Override
    public Converter<?, RequestBody> requestBodyConverter(Type type, Annotation[] parameterAnnotations,
                                                          Annotation[] methodAnnotations, Retrofit retrofit) {
        return value -> RequestBody.create(MEDIA_TYPE_JSON, mGson.toJson(value, type));
    }
}
