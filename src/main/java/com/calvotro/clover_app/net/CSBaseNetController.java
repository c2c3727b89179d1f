/*
 * Sends Retrofit requests to the app's backend for update checks, intro content, device
 * registration and an honored model, and hands results to subclass hooks. Subclasses supply the
 * bundle id, app name, channel and version code, which feed the shared query parameters and URL
 * lookups. setContext must run before any request, since every path reads mContext.
 * initAppRetrofit lazily creates the shared Retrofit and service on first use. Callbacks ignore
 * failures except in the update check, and the honored flow delivers a cached JSON model before
 * refreshing it from the network.
 */
package com.calvotro.clover_app.net;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.view.ViewGroup;

import com.calvotro.clover_app.IntroController;
import com.calvotro.clover_app.R;
import com.calvotro.clover_app.RecommendView;
import com.calvotro.clover_app.UpdateCheckController;
import com.calvotro.clover_app.helpers.CSAppSharedPreferencesHelper;
import com.calvotro.clover_app.helpers.CSBooleanSerializer;
import com.calvotro.clover_app.helpers.CSThreadpoolHelper;
import com.calvotro.clover_app.models.CSMessageUpdateInfo;
import com.calvotro.clover_app.models.HonoredModel;
import com.calvotro.clover_app.models.UpdateInfoModel;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public abstract class CSBaseNetController {

    /**
     * Created by the first requestIntroInfo call and reused afterwards, so its download listener
     * is registered only once.
     */
    IntroController introController;
    protected CSAppService mAppService;
    protected Retrofit mAppRetrofit;

    protected Context mContext;
    /**
     * Once true, showRecommend returns early for the rest of this instance's life.
     */
    boolean mHasTriedRecommend = false;
    boolean mDebug = false;


    private void requestIntroFileDownload(String fileUrl, File file, String name) {
        downLoadIntroFile(fileUrl, name);
    }

    /**
     * Saves the response body into the app's private files under name; MODE_PRIVATE replaces any
     * file already stored under that name. Errors are only logged, and the caller is never told
     * whether the write happened.
     */
    private void downLoadIntroFile(String url, final String name) {
        initAppRetrofit();
        HashMap<String, String> params = getApiParams();
        Call<ResponseBody> request = mAppService.getByUrl(url, params);
        request.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response == null || response.body() == null) {
                    return;
                }
                // The body is read whole before the file is opened, so a failed read leaves the old
                // file as it was; the stream is closed whatever happens.
                try {
                    byte[] bytes = response.body().bytes();
                    try (FileOutputStream fos = mContext.openFileOutput(name, Context.MODE_PRIVATE)) {
                        fos.write(bytes);
                    }
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {

            }
        });
    }

    /**
     * Returns a builder whose TLS checks use the platform's default trust store through the first
     * X509TrustManager the factory offers. Any failure is caught and rethrown wrapped in a
     * RuntimeException. This includes the missing-manager IllegalStateException thrown inside the
     * try.
     */
    public static OkHttpClient.Builder getUnsafeOkHttpClientBuilder() {
        try {
            // Use the platform's default trust manager to validate certificate chains
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory load the system's default trust anchors.
            trustManagerFactory.init((KeyStore) null);
            X509TrustManager trustManager = null;
            for (TrustManager tm : trustManagerFactory.getTrustManagers()) {
                if (tm instanceof X509TrustManager) {
                    trustManager = (X509TrustManager) tm;
                    break;
                }
            }
            if (trustManager == null) {
                throw new IllegalStateException("No X509TrustManager available");
            }
            final SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, new TrustManager[] {trustManager}, new SecureRandom());
            final SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();
            OkHttpClient.Builder okHttpClient = new OkHttpClient.Builder();
            // OkHttp takes the trust manager alongside the socket factory so the client checks
            // certificate chains with the same manager the SSL context was built from.
            okHttpClient.sslSocketFactory(sslSocketFactory, trustManager);
            return okHttpClient;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static boolean isWifi(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) return false;
        NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
        // Stays 0 when there is no active network; 0 is not TYPE_WIFI, so being offline reports
        // false.
        int netType = 0;
        if (activeNetInfo != null) {
            netType = activeNetInfo.getType();
        }
        return netType == ConnectivityManager.TYPE_WIFI;
    }

    public void dealWithUpdateEvent(Context context, final CSMessageUpdateInfo event) {
        // Only the parameter is null-checked; the dialog labels come from mContext, so setContext
        // must have been called first.
        if (context == null) return;
        if (event != null) {
            UpdateCheckController.dealWithUpdateInfoMessage(context, event, getAppBundleId(),
                    mContext.getString(R.string.cancel),
                    mContext.getString(R.string.cs_ignore),
                    mContext.getString(R.string.cs_already_updated),
                    mContext.getString(R.string.cs_update_failed));
        }
    }


    /**
     * A new map is built on each call, so callers may add entries freely. Example: version code 42
     * with debug off gives app_ver=42, lang and vendor; with debug on, debug=1 is added.
     */
    protected HashMap<String, String> getApiParams() {
        HashMap<String, String> param = new HashMap<>();
        param.put("app_ver", String.valueOf(getVersionCode()));
        param.put("lang", mContext.getString(R.string.cs_app_locale));
        param.put("vendor", getChannel());
        if (mDebug) {
            param.put("debug", "1");
        }
        return param;
    }

    public Context getContext() {
        return mContext;
    }

    public String getFeedBackUrl(String versionName) {
        CSBaseApiController.CSAppUrlType type = CSBaseApiController.CSAppUrlType.CS_APP_URL_TYPE_FEEDBACK;
        String feedBackUrl = CSBaseApiController.getAppUrlByType(type, getAppName());
        // Unlike getUrlWithParams, values here are concatenated as they are, without query
        // encoding. app_model joins manufacturer, brand and model with no separator, so "M", "B"
        // and "X1" give "MBX1".
        return new StringBuilder(feedBackUrl)
                .append("?app_udid=" + Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID))
                .append("&app_build=" + getVersionCode())
                .append("&app_version=" + versionName)
                .append("&app_os=" + Build.VERSION.SDK_INT)
                .append("&app_model=" + (Build.MANUFACTURER + Build.BRAND + Build.MODEL).toString())
                .append("&lang=" + mContext.getString(R.string.cs_app_locale))
                .append("&vendor=" + getChannel())
                .toString();

    }

    protected String getIntroUrl() {
        return CSBaseApiController.getAppUrlByType(CSBaseApiController.CSAppUrlType.CS_APP_URL_TYPE_INTRO_FILE, getAppName());
    }

    public String getPrivacyUrl() {
        return getUrlWithParams(CSBaseApiController.CSAppUrlType.CS_APP_URL_TYPE_PRIVACY);
    }

    public String getUrlWithParams(CSBaseApiController.CSAppUrlType type) {
        HashMap<String, String> param = getApiParams();
        // appendQueryParameter percent-encodes each key and value. HashMap iteration order is
        // unspecified, so the order of parameters in the URL is not fixed.
        Uri.Builder builder = Uri.parse(CSBaseApiController.getAppUrlByType(type, getAppName())).buildUpon();
        Iterator<String> iterator = param.keySet().iterator();
        while (iterator.hasNext()) {
            String key = iterator.next();
            builder.appendQueryParameter(key, param.get(key));
        }
        return builder.toString();
    }

    public String getUserAgentUrl() {
        return getUrlWithParams(CSBaseApiController.CSAppUrlType.CS_APP_URL_TYPE_USER_AGENT);
    }

    protected void initAppRetrofit() {
        // Both objects are created once and then reused, and each request method calls this first,
        // so requests work in any order. The base URL comes from the calvotro.server system
        // property or the default host, with "/app/" appended because Retrofit requires a base URL
        // ending in a slash.
        if (mAppRetrofit == null) {
            OkHttpClient client = new OkHttpClient.Builder().retryOnConnectionFailure(true).connectTimeout(30, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS).build();
            mAppRetrofit = new Retrofit.Builder()
                    .addConverterFactory(GsonConverterFactory.create())
                    .client(client)
                    .baseUrl(System.getProperty("calvotro.server", "https://api-host.example") + "/app/").build();
        }
        if (mAppService == null) {
            mAppService = mAppRetrofit.create(CSAppService.class);
        }
    }

    public boolean isDebug() {
        return mDebug;
    }

    public void postPhoneInfo() {
        initAppRetrofit();
        // ANDROID_ID is sent as uuid in the form body while the query carries the common
        // parameters. The body's vendor is the literal "1", separate from the channel sent in the
        // query. The response is ignored either way.
        final String uuid = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
        Map<String, String> phoneParamsMap = new HashMap<>();
        phoneParamsMap.put("uuid", uuid);
        phoneParamsMap.put("version", String.valueOf(getVersionCode()));
        phoneParamsMap.put("vendor", String.valueOf(1));
        HashMap<String, String> params = getApiParams();
        Call<ResponseBody> call = mAppService.postPhoneInfo(CSBaseApiController.getAppUrlByType(CSBaseApiController.CSAppUrlType.CS_APP_URL_TYPE_DEVICE_TOKEN, getAppName()), phoneParamsMap, params);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {

            }
        });
    }

    public void requestHonoredInfoByNet() {
        initAppRetrofit();
        HashMap<String, String> params = getApiParams();
        Call<ResponseBody> request = mAppService.getByUrl(CSBaseApiController.getAppUrlByType(CSBaseApiController.CSAppUrlType.CS_APP_URL_TYPE_HONORED, getAppName()), params);
        request.enqueue(new Callback<ResponseBody>() {
                            @Override
                            public void onResponse(final Call<ResponseBody> call, final Response<ResponseBody> response) {
                                if (response == null) {
                                    return;
                                }
                                // Reading and parsing the body run on the shared thread pool, so
                                // onGetHonoredResponse is called on a pool thread rather than the
                                // Retrofit callback thread.
                                CSThreadpoolHelper.getInstance().execute(new Runnable() {
                                    @Override
                                    public void run() {
                                        HonoredModel honoredModel = null;
                                        String result = null;
                                        try {
                                            if (response.body() != null) {
                                                result = response.body().string();
                                            }
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }
                                        CSBooleanSerializer serializer = new CSBooleanSerializer();
                                        // Gson picks adapters by exact type, so the serializer is
                                        // registered for both the primitive and the boxed boolean.
                                        Gson gson = new GsonBuilder().registerTypeAdapter(boolean.class, serializer).registerTypeAdapter(Boolean.class, serializer).create();
                                        if (result != null) {
                                            try {
                                                honoredModel = gson.fromJson(result, HonoredModel.class);
                                            } catch (Exception e) {

                                            }
                                        }
                                        // The raw JSON is cached only when it parsed into a model,
                                        // so requestHonoredInfos later reads back text that has
                                        // parsed at least once.
                                        if (honoredModel != null) {
                                            CSAppSharedPreferencesHelper.setHonoredJson(mContext, result);
                                            onGetHonoredResponse(honoredModel);
                                        }
                                    }
                                });

                            }

                            @Override
                            public void onFailure(Call<ResponseBody> call, Throwable t) {

                            }
                        }
        );
    }

    /**
     * Delivers the cached model first and then refreshes from the network, so onGetHonoredResponse
     * can fire twice per call: once with cached data and once with fresh data. Gson returns null
     * for a null string, so with nothing cached only the network result is delivered.
     */
    public void requestHonoredInfos() {
        CSThreadpoolHelper.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                String result = CSAppSharedPreferencesHelper.getHonoredJson(mContext);
                HonoredModel honoredModel = null;
                CSBooleanSerializer serializer = new CSBooleanSerializer();
                Gson gson = new GsonBuilder().registerTypeAdapter(boolean.class, serializer).registerTypeAdapter(Boolean.class, serializer).create();
                try {
                    honoredModel = gson.fromJson(result, HonoredModel.class);
                } catch (Exception e) {

                }

                if (honoredModel != null) {
                    onGetHonoredResponse(honoredModel);
                }
                requestHonoredInfoByNet();
            }
        });
    }

    public void requestIntroInfo() {
        // The controller's file downloads go through requestIntroFileDownload, which uses the same
        // Retrofit service and common parameters.
        if (introController == null) {
            introController = new IntroController(mContext);
            introController.setOnDownLoadFileListener((fileUrl, file, name) -> {
                requestIntroFileDownload(fileUrl, file, name);
            });
        }
        initAppRetrofit();
        HashMap<String, String> params = getApiParams();
        Call<ResponseBody> request = mAppService.getByUrl(getIntroUrl(), params);
        request.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response == null) {
                    return;
                }
                String result = null;
                try {
                    if (response.body() != null) {
                        result = response.body().string();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (result != null) {
                    // The wifi state is sampled when the response arrives and passed to saveIntro
                    // along with the raw text.
                    introController.saveIntro(result, isWifi(mContext));
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {

            }
        });
    }

    public void requestUpdateInfo(final boolean isMustShow) {
        initAppRetrofit();
        HashMap<String, String> params = getApiParams();
        Call<ResponseBody> call = mAppService.getByUrl(CSBaseApiController.getAppUrlByType(CSBaseApiController.CSAppUrlType.CS_APP_URL_TYPE_VERSION, getAppName()), params);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response == null) {
                    return;
                }
                String result = null;
                try {
                    if (response.body() != null) {
                        result = response.body().string();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                Gson gson = new Gson();
                UpdateInfoModel updateInfoModel = null;
                if (result != null) {
                    try {
                        updateInfoModel = gson.fromJson(result, UpdateInfoModel.class);
                    } catch (Exception e) {

                    }
                }
                // The controller is built even when the body was missing or failed to parse; in
                // that case it gets a null model.
                UpdateCheckController controller = new UpdateCheckController(mContext, updateInfoModel, getVersionCode(), isMustShow);
                controller.setOnUpdateCheckListener(new UpdateCheckController.OnUpdateCheckListener() {
                    @Override
                    public void OnUpdate(boolean hasUpdate, UpdateInfoModel updateModel) {
                        // Maps the outcome to exactly one event. An update with a model carries
                        // the model, an update without one posts true, and no update posts false.
                        if (hasUpdate) {
                            if (updateModel != null) {
                                postUpdateEvent(new CSMessageUpdateInfo(updateModel));
                            } else {
                                postUpdateEvent(new CSMessageUpdateInfo(true));
                            }
                        } else {
                            postUpdateEvent(new CSMessageUpdateInfo(false));
                        }
                    }
                });
                controller.checkUpdate();
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // A network failure posts a no-update event only when the caller asked for the
                // result to be shown; otherwise it stays silent.
                if (isMustShow) {
                    postUpdateEvent(new CSMessageUpdateInfo(false));
                }
            }
        });
    }

    public CSBaseNetController setContext(Context context) {
        // Keeps the application context rather than the caller's, so the controller holds no
        // Activity; the argument must be non-null.
        mContext = context.getApplicationContext();
        return this;
    }

    public CSBaseNetController setDebug(boolean debug) {
        this.mDebug = debug;
        return this;
    }

    public void showRecommend(Activity activity, HonoredModel honoredModel) {
        // The flag is set before RecommendView is called, so an attempt counts even if nothing
        // ends up shown.
        if (activity == null || honoredModel == null || mHasTriedRecommend) {
            return;
        }
        mHasTriedRecommend = true;
        RecommendView.tryToShow(activity, honoredModel, (ViewGroup) activity.getWindow().getDecorView(), getChannel());
    }

    /**
     * These hooks feed the URL lookups and query parameters. onGetHonoredResponse may be called
     * from a pool thread, and postUpdateEvent from the Retrofit callback.
     */
    protected abstract String getAppBundleId();

    protected abstract String getAppName();

    protected abstract String getChannel();

    protected abstract int getVersionCode();

    protected abstract void onGetHonoredResponse(HonoredModel honoredModel);

    protected abstract void postUpdateEvent(CSMessageUpdateInfo event);
}
