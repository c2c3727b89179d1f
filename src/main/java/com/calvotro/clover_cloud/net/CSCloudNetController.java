/*
 * Wraps the app's three Retrofit back ends (user, sign and sync) in one abstract controller; a
 * subclass supplies the URLs, token, device info and UI hooks. init runs from the constructor. It
 * builds one OkHttp client, with a header interceptor and a per-host cookie jar, for the user and
 * sign services, and a second client for sync. The public request methods hand off to
 * CSUserController or CSSyncController along with callbacks defined here. Those callbacks parse
 * replies, save user data through CSCloudPresenter and report back through the abstract hooks.
 * Sync replies are processed on CSCloudThreadpoolHelper, paging through results while collecting
 * commits in a static cache until the presenter applies them.
 */
package com.calvotro.clover_cloud.net;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.Settings;
import android.webkit.CookieManager;
import android.widget.Toast;

import com.calvotro.clover_cloud.R;
import com.calvotro.clover_cloud.helpers.CSAliPayController;
import com.calvotro.clover_cloud.helpers.CSBooleanSerializer;
import com.calvotro.clover_cloud.helpers.CSCloudSharedPreferencesHelper;
import com.calvotro.clover_cloud.helpers.CSCloudThreadpoolHelper;
import com.calvotro.clover_cloud.helpers.CSPayHelper;
import com.calvotro.clover_cloud.models.CSErrorEntity;
import com.calvotro.clover_cloud.models.CSInboxEntity;
import com.calvotro.clover_cloud.models.CSRealmHolder;
import com.calvotro.clover_cloud.models.CSRealmSyncCommitWrapperModel;
import com.calvotro.clover_cloud.models.CSSignedModel;
import com.calvotro.clover_cloud.models.CSSyncCommitModel;
import com.calvotro.clover_cloud.models.CSSyncResponseModel;
import com.calvotro.clover_cloud.models.message.CSMessageUserState;
import com.calvotro.clover_cloud.models.user_entities.CSMarkPaidEntity;
import com.calvotro.clover_cloud.models.user_entities.CSRefreshUserEntity;
import com.calvotro.clover_cloud.models.user_entities.CSSignInEntity;
import com.calvotro.clover_cloud.models.user_entities.CSUpdateUserEntity;
import com.calvotro.clover_cloud.models.user_entities.CSUserEntity;
import com.calvotro.clover_cloud.net_controller.CSSyncController;
import com.calvotro.clover_cloud.net_controller.CSUserController;
import com.calvotro.clover_cloud.net_services.CSSignService;
import com.calvotro.clover_cloud.net_services.CSSyncService;
import com.calvotro.clover_cloud.net_services.CSUserService;
import com.calvotro.clover_cloud.presenter.CSCloudPresenter;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import io.realm.Realm;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Subclasses must supply every abstract hook. init calls several of them from inside this class's
 * constructor: getInterceptor, getAuthToken, the base URL getters, getIcAppVersion, getContext
 * and, when a sync URL is given, getCloudPresenter. At that point no field of the subclass has
 * been assigned yet, so those overrides must not depend on subclass instance state.
 */
public abstract class CSCloudNetController {

    /**
     * When true, both clients log full HTTP bodies, and sync calls send the raw flag with an
     * unencoded body.
     */
    protected boolean mIsDebug;
    /**
     * Built in init only while still null, with CSBooleanSerializer registered for both Boolean
     * and boolean. The user and sign converters, the call adapter and the sign-in body and error
     * parsing all use it.
     */
    protected Gson mGson;
    protected CSUserService mUserService;
    /**
     * Stays null when getBaseUrlSign() returns null, and mSyncService likewise when
     * getBaseUrlSync() does. So requestAlipay and requestAlipaySuccess need a sign URL, and
     * getUserStatus and pushSyncData need a sync URL, to have a service to call.
     */
    protected CSSignService mSignService;
    protected CSSyncService mSyncService;
    protected Retrofit mUserRetrofit;
    protected Retrofit mSignRetrofit;
    protected Retrofit mSyncRetrofit;
    private CSRealmHolder mCSRealmHolder;
    /**
     * Each callback below except the sync one is created lazily once and reused by later calls.
     * The sync callback is rebuilt per request because it captures that request's commit ids.
     */
    protected Callback<ResponseBody> mSignInCallBack;
    protected Callback<CSSyncResponseModel> mSyncCallBack;
    protected Callback<CSUpdateUserEntity> mUpdateUserCallBack;
    protected Callback<CSRefreshUserEntity> mRefreshUserCallBack;
    protected Callback<CSMarkPaidEntity> mMarkPaidCallBack;
    protected Callback<ResponseBody> mFavCallBack;
    /**
     * Receives a user state from the default header interceptor; init wires it to
     * onMessageUserSignIn.
     */
    public interface OnMessageUserStateListener {
        void onReceived(CSMessageUserState pState);
    }

    /**
     * Static, so it is shared by every instance. It collects commits across sync pages until the
     * last page is handled; that page and the 304 branch clear it.
     */
    protected static List<CSSyncCommitModel> mCommitModelsCache;
    /**
     * Static and public. The user, sign-in and product callbacks read it rather than getContext(),
     * so it has to be set before those replies arrive.
     */
    public static Context mContext;

    protected CSCloudNetController() {
        this(false);
    }

    protected CSCloudNetController(boolean pIsDebug) {
        init(pIsDebug);
    }

    /**
     * Creates the holder on first use. Sync reply processing asks it for a Realm each time and
     * closes that Realm when done.
     */
    private CSRealmHolder getCSRealmHolder() {
        if (mCSRealmHolder == null) {
            mCSRealmHolder = new CSRealmHolder();
        }
        return mCSRealmHolder;
    }

    /**
     * Read once by init to seed the default header interceptor.
     */
    protected abstract String getAuthToken();

    /**
     * Central sink for user-state messages: the header interceptor listener, the call adapter
     * factory, a successful sign-in and a sign-in network failure all arrive here. The base
     * version acts only on a logout request, by calling clearUserInfo.
     */
    protected void onMessageUserSignIn(CSMessageUserState pState) {
        if (pState.isNeedLogOut()) {
            clearUserInfo();
        }
    }

    protected abstract Map<String,String> getDeviceInfo();

    protected abstract String getProductKey();
    protected abstract void refreshUI();

    protected abstract void onProSettled(Context pContext,boolean pIsVipUser);

    protected abstract String getBaseUrlUser();
    protected abstract String getBaseUrlSign();
    protected abstract String getBaseUrlSync();
    protected abstract String getIcAppVersion();
    protected abstract void onRefreshUserFinished(boolean pIsSuccess,CSUserEntity pUserEntity);
    protected abstract CSCloudPresenter getCloudPresenter();
    protected abstract void onAuthTokenLoaded(String pAuthToken);
    protected abstract void onRequestInboxFinished(String pJsonResponse,CSInboxEntity pInboxEntity);
    protected abstract void onCookieLoaded(Activity pActivity,String pTargetUrl,String pCookie,String pSessionId);

    /**
     * Takes the product map from a refresh or mark-paid reply and looks up getProductKey().
     * Example: with key pro and map {pro=2}, value 2 is above zero, so the pending purchase is
     * consumed through CSPayHelper and onProSettled gets true. With {pro=0} or no pro entry it
     * gets false. A null map or null key returns without calling onProSettled at all.
     */
    protected void dealWithProductInfo(Map<String,Integer> pProductsInfo) {
        if(pProductsInfo == null || getProductKey() == null) {
            return;
        }

        Integer value = pProductsInfo.get(getProductKey());

        if(value != null && value > 0) {
            //更新了
            CSPayHelper.consumeGooglePurchase(mContext);
            onProSettled(mContext,true);
        } else {
            onProSettled(mContext,false);
        }

    }

    /**
     * 由子类实现
     */
    protected Realm getAppRealm() {
        // This null default reaches dealWithResponseResult as the app Realm, and the close that
        // follows it is then skipped.
        return null;
    }

    /**
     * Builds in this order: interceptor, user client, Gson, user Retrofit, then sign and sync only
     * when their base URLs are non-null.
     */
    protected void init(boolean pIsDebug) {
        mIsDebug = pIsDebug;

        /**
         * 1:在构造
         * Header处理器
         */
        Interceptor lInterceptor = getInterceptor();

        // A subclass interceptor replaces the default one entirely, and then no user-state
        // listener is attached here.
        if(lInterceptor == null) {

            lInterceptor = new CSHeaderInterceptor(getContext(),getIcAppVersion(),this);

            CSHeaderInterceptor lTemp = (CSHeaderInterceptor) lInterceptor;

            lTemp.setOnMessageUserStateListener(new OnMessageUserStateListener() {
                @Override
                public void onReceived(CSMessageUserState pState) {
                    onMessageUserSignIn(pState);
                }
            });

        }

        // Only a fallback: the interceptor reads getAuthToken() again at each request, so a token
        // obtained later is sent too.
        if(lInterceptor instanceof CSHeaderInterceptor) {
            ((CSHeaderInterceptor) lInterceptor).setAuthToken(getAuthToken());
        }

        // Retrying lets a GET (e.g. the refresh on resume) go out again on a fresh connection when
        // the pooled one was closed by the host while idle, instead of failing silently.
        OkHttpClient.Builder lBuilder = new OkHttpClient.Builder().retryOnConnectionFailure(true)
                .addInterceptor(lInterceptor)
                .connectTimeout(20, TimeUnit.SECONDS)
                .readTimeout(20,TimeUnit.SECONDS)
                .cookieJar(new CookieJar() {
                    // Cookies are keyed by host only, so every path and port of one host share a
                    // list. Each response replaces that host's whole list rather than merging, so
                    // a cookie set earlier but not repeated in the latest response is no longer
                    // sent. synchronized guards the map across OkHttp threads.
                    private final HashMap<String, List<Cookie>> cookieStore = new HashMap<>();


                    public synchronized List<Cookie> loadForRequest(HttpUrl url) {
                        List<Cookie> cookies = cookieStore.get(url.uri().getHost());
                        return cookies != null ? cookies : new ArrayList<Cookie>();
                    }

                    public synchronized void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
                        cookieStore.put(url.uri().getHost(), cookies);
                    }
                });

        // Added after the header interceptor, so the log shows the headers that interceptor put on
        // the request.
        if (pIsDebug) {
            HttpLoggingInterceptor lLoggingInterceptor = new HttpLoggingInterceptor();
            lLoggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY);
            lBuilder.addInterceptor(lLoggingInterceptor);
        }

        OkHttpClient lClient = lBuilder.build();

        Retrofit.Builder lRetrofitBuilder = new Retrofit.Builder();

        // Building Gson only when unset keeps a single instance if init runs again.
        if(mGson == null) {

            final GsonBuilder lGsonBuilder = new GsonBuilder();

            CSBooleanSerializer lCSBooleanSerializer = new CSBooleanSerializer();

            lGsonBuilder.registerTypeAdapter(Boolean.class, lCSBooleanSerializer)
                    .registerTypeAdapter(boolean.class, lCSBooleanSerializer);

            mGson = lGsonBuilder.create();
        }

        // The same builder later gets the sign base URL, so the sign Retrofit shares this client,
        // converter and call adapter. The adapter factory is given onMessageUserSignIn as its
        // user-state hook.
        lRetrofitBuilder.addConverterFactory(GsonConverterFactory.create(mGson))
                .addCallAdapterFactory(new CSBaseCallAdapterFactory(mGson, this::onMessageUserSignIn))
                .client(lClient)
                .baseUrl(getBaseUrlUser());
        mUserRetrofit = lRetrofitBuilder.build();
        mUserService = mUserRetrofit.create(CSUserService.class);

        if(getBaseUrlSign() != null) {
            lRetrofitBuilder.baseUrl(getBaseUrlSign());
            mSignRetrofit = lRetrofitBuilder.build();
            mSignService = mSignRetrofit.create(CSSignService.class);
        }

        // The sync client is separate, with no cookie jar, 30-second timeouts and no retry on
        // connection failure. It shares the interceptor object with the user and sign clients, so
        // the salt flag set below lives on that one shared instance.
        if(getBaseUrlSync() != null) {

            /**
             * 3:配置同步Retrofit
             */
            if (lInterceptor instanceof CSHeaderInterceptor) {
                ((CSHeaderInterceptor) lInterceptor).setNeedSalt(true);
            }

            OkHttpClient.Builder lSyncClientBuilder = new OkHttpClient.Builder().retryOnConnectionFailure(false)
                    .addInterceptor(lInterceptor).connectTimeout(30,TimeUnit.SECONDS).readTimeout(30,TimeUnit.SECONDS);

            if (pIsDebug) {
                HttpLoggingInterceptor lLoggingInterceptor = new HttpLoggingInterceptor();
                lLoggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY);
                lSyncClientBuilder.addInterceptor(lLoggingInterceptor);
            }

            lClient = lSyncClientBuilder.build();

            lRetrofitBuilder = new Retrofit.Builder();


            // Sync replies use the presenter's own Gson through CSHazeGsonConverterFactory, and
            // this Retrofit has no custom call adapter, so the mGson setup above does not apply to
            // them.
            lRetrofitBuilder.addConverterFactory(CSHazeGsonConverterFactory.create(getCloudPresenter().getSyncResponseGson()))
                    .client(lClient)
                    .baseUrl(getBaseUrlSync());

            // Goes through the public setters, so a subclass that overrides setSyncRetrofit or
            // setSyncService sees these values.
            setSyncRetrofit(lRetrofitBuilder.build());
            setSyncService(getSyncRetrofit().create(CSSyncService.class));
        }
    }

    /**
     * Drives the paged sync loop. A 304 ends it at once. Any other status with a body is processed
     * on the pool. No body just resets the pushing flag. A failure resets it and, in standby,
     * tries pushing local commits again.
     */
    protected Callback<CSSyncResponseModel> getSyncCallBack(final List<String> pCommitIdList) {

        mSyncCallBack = new Callback<CSSyncResponseModel>() {
            @Override
            public void onResponse(Call<CSSyncResponseModel> call, Response<CSSyncResponseModel> response) {

                // 304 is taken as nothing new: the time is recorded as the last sync, pushing
                // stops and any partly collected page cache is emptied before a standby push
                // starts.
                if(response.code() == 304) {

                    CSCloudSharedPreferencesHelper.setLastSyncTime(getContext(),System.currentTimeMillis());

                    /**
                     * 设置最后同步时间并停止循环同步
                     */
                    CSCloudSharedPreferencesHelper.setIsPushing(false);

                    refreshUI();

                    if(mCommitModelsCache != null) {
                        mCommitModelsCache.clear();
                    }

                    CSCloudSharedPreferencesHelper.setIsPushing(false);

                    if(CSCloudSharedPreferencesHelper.isStandBy() && getCloudPresenter() != null) {
                        getCloudPresenter().pushLocalCommit(getContext());
                    }

                } else {

                    final CSSyncResponseModel lBody = response.body();

                    // Retrofit leaves body() null for a non-2xx status, so an error status lands
                    // in the else and only resets the pushing flag.
                    if(lBody != null) {

                        Runnable lRunnable = new Runnable() {
                            @Override
                            public void run() {

                                // A fresh Realm from the holder, opened on the pool thread that
                                // uses it; each path below closes it before the task ends.
                                final Realm lSyncRealm = getCSRealmHolder().getRealm();

                                // Commits sent with this request are marked PUSHED before the
                                // reply is examined, whether or not it reports success. A null or
                                // empty list, as from getUserStatus, marks nothing.
                                if(pCommitIdList != null && pCommitIdList.size() > 0) {
                                    //如果提交包不为空
                                    for(String lID : pCommitIdList) {
                                        CSRealmSyncCommitWrapperModel.changeModelStateById(lSyncRealm,lID, CSRealmSyncCommitWrapperModel.PUSH_STATE.PUSHED);
                                    }
                                }

                                // A success reply means the sent page was accepted, so the
                                // presenter sends the next page. The return skips the paging
                                // branch and the close at the end, which is why the Realm is
                                // closed just before it.
                                if (lBody.isSuccess()) {

                                    //如果多数据包发送成功了，可以继续发下一个包了
                                    getCloudPresenter().pushSyncDataNextPage(getContext(),
                                            CSCloudSharedPreferencesHelper.getMigrationPolicy(), CSCloudSharedPreferencesHelper.isIsUnique());
                                    lSyncRealm.close();
                                    return;
                                } else {
                                    int lTotalPage = lBody.getTotal_pages();

                                    int lNextPageNumber = lBody.getNext_page();

                                    // Zero total pages or zero next page marks the last page.
                                    // Example with three pages: page 1 says next 2, so its commits
                                    // go into the cache and page 2 is requested; page 2 says next
                                    // 3 and is handled the same way. Page 3 says next 0, so its
                                    // commits join the cache and all three pages' commits are
                                    // applied together.
                                    if (lTotalPage == 0 || lNextPageNumber == 0) {
                                        //说明不用再继续循环拉取下一页了
                                        final List<CSSyncCommitModel> lCommitModels = lBody.getCommits();

                                        if(lCommitModels != null) {

                                            if(mCommitModelsCache == null) {
                                                mCommitModelsCache = new ArrayList<>();
                                            }

                                            mCommitModelsCache.addAll(lCommitModels);

                                        }

                                        final Realm lRealm = getAppRealm();

                                        // The whole cache, not just this page's commits, goes to
                                        // the presenter; it is null when no page carried commits.
                                        // Nulling it afterwards makes the next sync start with an
                                        // empty cache.
                                        getCloudPresenter().dealWithResponseResult(getContext(), lSyncRealm, lRealm, lBody, mCommitModelsCache);
                                        mCommitModelsCache = null;

                                        if(lRealm != null) {
                                            lRealm.close();
                                        }

                                        /**
                                         * 停止循环同步
                                         */
                                        CSCloudSharedPreferencesHelper.setIsPushing(false);

                                        if (CSCloudSharedPreferencesHelper.isStandBy()) {
                                            getCloudPresenter().pushLocalCommit(getContext());
                                        }

                                    } else {
                                        /**
                                         * 还有数据包需要拉取
                                         */
                                        if(mCommitModelsCache == null) {
                                            mCommitModelsCache = new ArrayList<>();
                                        }

                                        // A page without a commit list adds nothing, but the next
                                        // page is still requested, so the loop goes on.
                                        if (lBody.getCommits() != null) mCommitModelsCache.addAll(lBody.getCommits());

                                        getCloudPresenter().requestDataByPage(getContext(), lNextPageNumber);
                                    }
                                }

                                lSyncRealm.close();
                            }
                        };

                        // Realm writes and presenter work for the reply run on the shared pool,
                        // not on the thread that delivered the response.
                        CSCloudThreadpoolHelper.getInstance().execute(lRunnable);
                    } else {
                        CSCloudSharedPreferencesHelper.setIsPushing(false);
                    }
                }

            }

            @Override
            public void onFailure(Call<CSSyncResponseModel> call, Throwable t) {

                // After cancelling, the flag is reset on failure as well, and a standby push is
                // tried again.
                call.cancel();

                CSCloudSharedPreferencesHelper.setIsPushing(false);

                if(CSCloudSharedPreferencesHelper.isStandBy()) {
                    getCloudPresenter().pushLocalCommit(getContext());
                }
            }
        };

        return mSyncCallBack;
    }

    /**
     * Shared by updateUser, updateCover and updateAvatar. Only a reply whose isSuccess is true
     * reports and saves the returned user; failures and unsuccessful replies report nothing.
     */
    protected Callback<CSUpdateUserEntity> getUpdateUserCallBack() {

        if(mUpdateUserCallBack == null) {
            mUpdateUserCallBack = new Callback<CSUpdateUserEntity>() {
                @Override
                public void onResponse(Call<CSUpdateUserEntity> call, Response<CSUpdateUserEntity> response) {
                    CSUpdateUserEntity lBody = response.body();

                    if(lBody != null && lBody.isSuccess()) {
                        onRefreshUserFinished(true,lBody.getUser());

                        CSCloudPresenter.saveUserInfo(mContext,lBody.getUser());
                    }
                }

                @Override
                public void onFailure(Call<CSUpdateUserEntity> call, Throwable t) {

                }
            };
        }

        return mUpdateUserCallBack;
    }

    /**
     * Unlike the update callback, any non-null body counts here. It reports the user, saves it and
     * then applies the products map, which may settle pro status. Failures are ignored.
     */
    protected Callback<CSRefreshUserEntity> getRefreshUserCallBack() {

        if(mRefreshUserCallBack == null) {

            mRefreshUserCallBack = new Callback<CSRefreshUserEntity>() {
                @Override
                public void onResponse(Call<CSRefreshUserEntity> call, Response<CSRefreshUserEntity> response) {
                    CSRefreshUserEntity lBody = response.body();

                    if(lBody != null) {
                        onRefreshUserFinished(true,lBody.getUser());

                        CSCloudPresenter.saveUserInfo(mContext,lBody.getUser());

                        dealWithProductInfo(lBody.getProducts_info());
                    }
                }

                @Override
                public void onFailure(Call<CSRefreshUserEntity> call, Throwable t) {

                }
            };
        }

        return mRefreshUserCallBack;
    }

    /**
     * A successful mark-paid reply only applies its products map; the user itself is not reported
     * or saved here.
     */
    protected Callback<CSMarkPaidEntity> getMarkPaidCallBack() {

        if(mMarkPaidCallBack == null) {

            mMarkPaidCallBack = new Callback<CSMarkPaidEntity>() {

                @Override
                public void onResponse(Call<CSMarkPaidEntity> call, Response<CSMarkPaidEntity> response) {

                    CSMarkPaidEntity lBody = response.body();

                    if(lBody != null && lBody.isSuccess()) {

                        dealWithProductInfo(lBody.getProducts_info());
                    }
                }

                @Override
                public void onFailure(Call<CSMarkPaidEntity> call, Throwable t) {

                }
            };
        }

        return mMarkPaidCallBack;
    }

    /**
     * Shared by sign-in and sign-up. An error body shows its alert title as a toast and stops. A
     * normal body is parsed on the pool, so the hooks it calls run off the thread that delivered
     * the reply.
     */
    protected Callback<ResponseBody> getSignInCallBack() {

        if(mSignInCallBack == null) {

            mSignInCallBack = new Callback<ResponseBody>() {

                private void handleSignInResponse(String pBody) {

                    // On success the token, when present, is stored and handed to
                    // onAuthTokenLoaded before the user is reported and saved. Last, a signed-in
                    // state goes to onMessageUserSignIn.
                    CSSignInEntity lSignInEntity = mGson.fromJson(pBody, CSSignInEntity.class);
                    if (lSignInEntity != null && lSignInEntity.isSuccess()) {
                        //登陆成功了
                        if (lSignInEntity.getAuth_token() != null) {
                            CSCloudPresenter.setAuthToken(CSCloudNetController.mContext, lSignInEntity.getAuth_token());

                            onAuthTokenLoaded(lSignInEntity.getAuth_token());
                        }

                        onRefreshUserFinished(true,lSignInEntity.getUser());

                        CSCloudPresenter.saveUserInfo(CSCloudNetController.mContext, lSignInEntity.getUser());

                        onMessageUserSignIn(new CSMessageUserState(true));
                    }
                }

                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    String lBody = null;

                    try {

                        if (response.body() != null) {
                            // ResponseBody.string() consumes the stream, so the text is read once
                            // here and then passed on.
                            lBody = response.body().string();
                        }

                        // An error reply's body is parsed with mGson; a parse failure leaves the
                        // entity null and no toast appears.
                        if(response.errorBody() != null) {
                            CSErrorEntity lErrorEntity = null;

                            try {
                                lErrorEntity = mGson.fromJson(response.errorBody().string(),CSErrorEntity.class);
                            } catch (Exception e) {}

                            if(lErrorEntity != null && lErrorEntity.getAlert() != null) {
                                Toast.makeText(mContext,lErrorEntity.getAlert().getTitle(),Toast.LENGTH_SHORT).show();
                            }

                            return;
                        }

                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    final String finalBody = lBody;

                    if (finalBody != null) {
                        Runnable lRunnable = new Runnable() {
                            @Override
                            public void run() {
                                handleSignInResponse(finalBody);
                            }
                        };
                        CSCloudThreadpoolHelper.getInstance().execute(lRunnable);
                    }
                }

                // A transport failure, unlike an error status, is reported as a user state
                // carrying the localized sign-in network-error text.
                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    /**
                     * 表示没有网络
                     */
                    String lErrorMessage = CSCloudNetController.mContext.getString(R.string.cs_sign_in_network_error);
                    onMessageUserSignIn(new CSMessageUserState(lErrorMessage));
                }
            };
        }

        return mSignInCallBack;

    }

    public Retrofit getUserRetrofit() {
        return mUserRetrofit;
    }

    public Retrofit getSyncRetrofit() {
        return mSyncRetrofit;
    }

    /**
     * Setters return this so calls can be chained. Replacing a service affects every later request
     * method that reads the field.
     */
    public CSCloudNetController setUserService(CSUserService pUserService) {
        mUserService = pUserService;
        return this;
    }

    public CSUserService getUserService() {
        return mUserService;
    }

    public CSCloudNetController setUserRetrofit(Retrofit pUserRetrofit) {
        mUserRetrofit = pUserRetrofit;
        return this;
    }

    public CSCloudNetController setSyncService(CSSyncService pSyncService) {
        mSyncService = pSyncService;
        return this;
    }

    public CSSyncService getSyncService() {
        return mSyncService;
    }

    public CSCloudNetController setSyncRetrofit(Retrofit pSyncRetrofit) {
        mSyncRetrofit = pSyncRetrofit;
        return this;
    }

    /**
     * Used by init for the default interceptor and by the sync and inbox code, while the user
     * callbacks read the static mContext instead.
     */
    protected abstract Context getContext();

    /**
     * Does nothing when either credential is null; the reply goes through the shared sign-in
     * callback.
     */
    public void signInWithName(String pUserName, String pPassWord) {

        if(pUserName != null && pPassWord != null) {
            CSUserController.signInWithName(mUserService,getSignInCallBack(),pUserName,pPassWord,getDeviceInfo());
        }

    }

    /**
     * clearUserInfo runs in every case, even with a null token. It runs right after the request is
     * handed off, not from its callback, which ignores the outcome.
     */
    public void signOutWithToken(String pToken) {

        if(pToken != null) {
            CSUserController.signOutWithToken(mUserService, new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {

                }
            }, pToken,getDeviceInfo());
        }

        clearUserInfo();
    }

    protected abstract void clearUserInfo();

    /**
     * Needs name, password and email all non-null. A successful reply goes through the sign-in
     * callback, so it stores the token and user like a sign-in.
     */
    public void signUpWithName(String pName, String pPassWord, String pEmail) {

        if(pName != null && pPassWord != null && pEmail != null) {

            CSUserController.signUpWithName(mUserService,getSignInCallBack(),pName,pPassWord,pEmail,getDeviceInfo());
        }
    }

    /**
     * Sends the entity's nickname, plus bio and location when its info block exists; otherwise
     * those two go as null.
     */
    public void updateUser(CSUserEntity pEntity) {

        if(pEntity == null) {
            return;
        }

        String lBio = null;
        String lLocaltion = null;

        if(pEntity.getInfo() != null) {
            lBio = pEntity.getInfo().getBio();
            lLocaltion = pEntity.getInfo().getLocation();
        }

        updateUser(pEntity.getNickname(),lBio,lLocaltion);

    }

    /**
     * The extra map passed along is always a new empty one.
     */
    public void updateUser(String pNick ,String pBio,String pLocation) {

        CSUserController.updateUser(mUserService, getUpdateUserCallBack(),pNick,pBio,pLocation,new HashMap<String, String>());
    }

    public void updateCover(Bitmap pBitmap) {

        CSUserController.updateCover(mUserService,getUpdateUserCallBack(),pBitmap);
    }

    public void updateAvatar(Bitmap pBitmap) {

        CSUserController.updateAvatar(mUserService,getUpdateUserCallBack(),pBitmap);
    }

    /**
     * Skipped when CSCloudPresenter reports no signed-in user.
     */
    public void refreshUser() {

        if(!CSCloudPresenter.isUserSigned(mContext)) {
            return;
        }

        CSUserController.refreshUser(mUserService,getRefreshUserCallBack());
    }

    /**
     * The reply goes to the cached mark-paid callback, which settles pro status from the products
     * map.
     */
    public void markPaid(String pOrderId,String pProductId,String pToken) {

        CSUserController.markPaid(mUserService, getMarkPaidCallBack(), pOrderId, pProductId,pToken, new HashMap<String, String>());
    }


    /**
     * Sends the device info with a callback that ignores both outcomes.
     */
    public void putDevicesInfo() {

        CSUserController.putDevicesInfo(mUserService, CSCloudNetController.mContext, new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {

            }
        },getDeviceInfo());
    }

    /**
     * A null map is replaced by an empty one, but a caller's map is changed in place when debug
     * adds raw=1. No commit ids are given, so nothing is marked pushed, yet the 304 and paging
     * handling still apply to the reply.
     */
    public void getUserStatus(Map<String, String> pUserInfo) {

        if(pUserInfo == null) {
            pUserInfo = new HashMap<>();
        }

        if(mIsDebug) {
            pUserInfo.put("raw","1");
        }

        CSSyncController.getUserState(mSyncService, getSyncCallBack(null), true, null, pUserInfo);
    }

   /**
     * @param pCommit 提交数据包（未加密）
     * @param pCommitIdList 提交包对应的ID列表
     */
    public void pushSyncData(String pCommit, List<String> pCommitIdList) {

        Map<String,String> lUserInfo = new HashMap<>();

        // One sync time serves both as the encoding input and as the string parameter, so the body
        // and the time sent with it match.
        long lSyncTime = CSCloudPresenter.localTimeToSyncTime(System.currentTimeMillis());

        RequestBody lBody;
        boolean lIsEncoded = true;

        // In debug the commit text goes as plain JSON with the raw flag and the encoded flag
        // false; otherwise the body is the output of CSCloudPresenter.encodeData.
        if(mIsDebug) {
            lUserInfo.put("raw","1");
            lBody = RequestBody.create(MediaType.parse("application/json"),pCommit);
            lIsEncoded = false;
        } else {
            lBody = RequestBody.create(MediaType.parse("application/json"),CSCloudPresenter.encodeData(pCommit, lSyncTime,true));
        }

        /**
         * 调试模式下不加密，此时传false
         */
        CSSyncController.pushSyncData(mSyncService, getSyncCallBack(pCommitIdList), lBody,String.valueOf(lSyncTime),lIsEncoded,lUserInfo);
    }

    /**
     * Requests a session for this device using the ANDROID_ID from Settings.Secure. It then puts
     * the returned cookie into the WebView CookieManager for the target host before calling
     * onCookieLoaded.
     */
    public void requestSessionCookie(final Activity pActivity, final String pTargetUrl) {

        String lDeviceId = Settings.Secure.getString(pActivity.getContentResolver(), Settings.Secure.ANDROID_ID);

        CSUserController.requestSessionCookie(mUserService, new CSUserController.OnSessionResponseListener() {
            @Override
            public void onSessionLoad(String pCookie, String pSessionId) {
                CookieManager lCookieManager = CookieManager.getInstance();

                // Existing WebView session cookies are removed first, so an older session cookie
                // does not stay alongside the new one.
                lCookieManager.removeSessionCookie();

                // The cookie is stored under the bare host taken from the target URL, not under
                // the full URL.
                lCookieManager.setCookie(Uri.parse(pTargetUrl).getHost(), pCookie);

                onCookieLoaded(pActivity,pTargetUrl,pCookie,pSessionId);

            }
        },lDeviceId,getDeviceInfo());
    }

    /**
     * Only the scheme and authority (host and port) of the user base URL are kept; its path is dropped.
     */
    public String getDeleteUserApi() {
        // Example: a base with scheme https, authority host:8443 and path /api/ yields https, then
        // ://, then host:8443, then /m/users/delete/new.
        Uri lUri = Uri.parse(getBaseUrlUser());
        return lUri.getScheme() + "://" + lUri.getEncodedAuthority() + "/m/users/delete/new";
    }

    public String getChangePwdApi() {
        Uri lUri = Uri.parse(getBaseUrlUser());
        // Same prefix rule as getDeleteUserApi, followed by the edit page path.
        return lUri.getScheme() + "://" + lUri.getEncodedAuthority() + "/m/users/edit";
    }

    public String getForgetPwdApi() {
        Uri lUri = Uri.parse(getBaseUrlUser());
        // Same prefix rule; the query string is part of the fixed suffix.
        return lUri.getScheme() + "://" + lUri.getEncodedAuthority() + "/m/users/password/new?_auth_required=1&_default_nav=1";
    }

    public void deleteUser(final Activity pActivity) {

        // Sends no delete request itself: it fetches a session cookie for the delete page and
        // leaves opening it to onCookieLoaded.
        String lDeleteUserUrl = getDeleteUserApi();

        requestSessionCookie(pActivity,lDeleteUserUrl);
    }

    public void resetPassword(Activity pActivity) {

        // Uses the edit page from getChangePwdApi as the cookie target.
        String lResetPwdUrl = getChangePwdApi();

        requestSessionCookie(pActivity, lResetPwdUrl);
    }

    /**
     * Reads the body on the callback thread, then parses, stores and reports it on the pool.
     */
    public void requestInbox() {

        CSUserController.requestInbox(mUserService, new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

                // A new plain Gson, so the boolean adapters registered on mGson do not apply to
                // inbox parsing.
                final Gson lGson = new Gson();

                String value = null;

                try {
                    if (response.body() != null) {
                        value = response.body().string();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }

                final String finalValue = value;
                if(finalValue != null) {

                    Runnable lRunnable = new Runnable() {
                        @Override
                        public void run() {
                            CSInboxEntity lInboxEntity = lGson.fromJson(finalValue, CSInboxEntity.class);

                            // Stores the raw JSON under this key in the inbox preferences; apply
                            // writes it asynchronously.
                            CSCloudSharedPreferencesHelper.getInboxPreference(getContext()).edit().putString("CS_PREFERENCE_KEY_INBOX", finalValue).apply();

                            // The hook gets both the raw text and the parsed entity, and it runs
                            // on the pool thread.
                            onRequestInboxFinished(finalValue,lInboxEntity);
                        }
                    };

                    CSCloudThreadpoolHelper.getInstance().execute(lRunnable);
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                call.cancel();
            }
        });
    }

    /**
     * Marks one inbox item read; the reply is ignored.
     */
    public void setInboxReaded(String pId) {

        CSUserController.requestInboxReaded(mUserService, pId, new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {

            }
        });
    }

    /**
     * Returning null makes init build the default CSHeaderInterceptor. Anything else is used as
     * is, and receives the auth token only if it is a CSHeaderInterceptor.
     */
    protected abstract Interceptor getInterceptor();

    /**
     * Sends query-format parameters, the bundle id and an empty data map through the sign service.
     * A reply with request parameters is passed to CSAliPayController for this activity; a failure
     * shows the payment network-error toast.
     */
    public void requestAlipay(Activity pActivity, String pId, final String pBundleId) {

        HashMap<String,String> lData = new HashMap<>();
        Map<String, String> lUserInfo = new HashMap<>();
        lUserInfo.put("params_format","query");
        lUserInfo.put("android_bundle",pBundleId);

        mSignService.requestAlipay(pId,lUserInfo,lData).enqueue(new Callback<CSSignedModel>() {
            @Override
            public void onResponse(Call<CSSignedModel> call, Response<CSSignedModel> response) {
                CSSignedModel lCSSignedModel = response.body();

                if(lCSSignedModel != null && lCSSignedModel.getReq_params() != null) {

                    CSAliPayController.getInstance(pActivity).dealWithSignedAliParams(pActivity,lCSSignedModel.getReq_params());

                }
            }

            @Override
            public void onFailure(Call<CSSignedModel> call, Throwable t) {
                call.cancel();
                Toast.makeText(pActivity,pActivity.getString(R.string.cs_pay_network_error),Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Same parameters as requestAlipay plus result, and the caller supplies the callback that
     * handles the reply.
     */
    public void requestAlipaySuccess(String pOrderId, String pBundleId, final String pAuth, Callback<CSMarkPaidEntity> pCallback) {

        HashMap<String,String> lData = new HashMap<>();
        Map<String, String> lUserInfo = new HashMap<>();
        lUserInfo.put("params_format","query");
        lUserInfo.put("android_bundle",pBundleId);
        lUserInfo.put("result",pAuth);

        mSignService.requestAlipaySuccess(pOrderId,lUserInfo,lData).enqueue(pCallback);
    }
}
