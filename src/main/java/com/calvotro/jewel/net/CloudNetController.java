/*
 * Connects the app to the favorites cloud service by filling in the hooks that the shared cloud
 * controller base class calls: auth token, user info, device info, base URLs and event posting. It
 * also adds three favorite requests. listFavInfos, listUserFavInfos and updateUserFavInfos each
 * build their parameters, get the lazily built favService and pass a callback; that callback saves
 * the answer on the thread pool and then reloads a list page through Presenter. The instance is a
 * singleton created by a holder class, and getInstance stores the application context in the
 * shared static mContext before the holder first creates it. In debug mode, requests add raw=1,
 * and the two that send a body also skip salting.
 */
package com.calvotro.jewel.net;

import android.app.Activity;
import android.content.Context;

import com.calvotro.clover_cloud.helpers.CSCloudSharedPreferencesHelper;
import com.calvotro.clover_cloud.models.CSFavModel;
import com.calvotro.clover_cloud.models.CSInboxEntity;
import com.calvotro.clover_cloud.models.message.CSMessageInbox;
import com.calvotro.clover_cloud.models.message.CSMessageUserRefresh;
import com.calvotro.clover_cloud.models.message.CSMessageUserState;
import com.calvotro.clover_cloud.models.user_entities.CSUserEntity;
import com.calvotro.clover_cloud.net.CSCloudNetController;
import com.calvotro.clover_cloud.net.CSHazeGsonConverterFactory;
import com.calvotro.clover_cloud.net.CSHeaderInterceptor;
import com.calvotro.clover_cloud.net_controller.CSFavController;
import com.calvotro.clover_cloud.net_services.CSFavService;
import com.calvotro.clover_cloud.presenter.CSCloudPresenter;
import com.calvotro.jewel.config.CommonApi;
import com.calvotro.jewel.config.CommonFieldBase;
import com.calvotro.jewel.data.ListDataRepository;
import com.calvotro.jewel.models.FavUpdateModel;
import com.calvotro.jewel.presenter.CloudPresenter;
import com.calvotro.jewel.presenter.Presenter;
import com.calvotro.jewel.ui.activity.WebViewActivity;
import com.calvotro.jewel.ui.application.AppApplication;
import com.calvotro.jewel.ui.utils.ThreadpoolHelper;
import com.google.gson.Gson;

import io.realm.Realm;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

public class CloudNetController extends CSCloudNetController
{
    /**
     * Built on first use by getFavService and reused by every favorite request afterwards.
     */
    private CSFavService favService;

    /**
     * Used by the list and update requests: isUserFav is false and no datasCallback is given, so
     * the page reload that follows a response reports to no listener.
     */
    private Callback<CSFavModel> createFavCallback(final String listType, final int page, boolean isUpdate) {
        return createFavCallbackWithListener(listType, page, false, isUpdate, null);
    }

    /**
     * Response work runs in the thread pool. Every parsed body is saved: an update's answer under
     * no list (the user's own change), any other under listType. User-favorite processing runs
     * before the page reload, and the reload happens even for a null body. On failure the page
     * still loads, but without datasCallback.
     */
    private Callback<CSFavModel> createFavCallbackWithListener(final String listType, final int page,
                                                               final boolean isUserFav, final boolean isUpdate,
                                                               final ListDataRepository.LoadDatasCallback datasCallback)
    {
        return new Callback<CSFavModel>()
        {
            @Override
            public void onResponse(final Call<CSFavModel> call, final Response<CSFavModel> response) {
                // The body is read on Retrofit's callback thread and captured for the pool task. A
                // non-2xx answer gives a null body, so saving is skipped but the reload still
                // runs.
                final CSFavModel favModel = response.body();
                ThreadpoolHelper.getInstance().execute(new Runnable() {
                    public void run() {
                        if (favModel != null) {
                            Presenter.saveFavDatas(CloudNetController.mContext, favModel, isUpdate ? null : listType, isUserFav);
                        }

                        if (isUserFav) {
                            Presenter.processUserFav(datasCallback);
                        }

                        Presenter.loadDatas(listType, page, datasCallback);
                    }
                });
            }

            public void onFailure(Call<CSFavModel> call, Throwable t)
            {
                Presenter.loadDatas(listType, page, null);
            }
        };
    }

    /**
     * The client adds a header interceptor that gets this controller and the getIcAppVersion
     * string, with salting on and the salt sent under the icty-time header. It retries on
     * connection failure and has 30-second connect and read timeouts. Responses go through the
     * shared Gson converter keyed with CommonFieldBase.HAZE_KEY. The base URL comes from a system
     * property, with a fixed fallback.
     */
    private CSFavService getFavService() {
        if (favService != null) {
            return favService;
        }
        final CSHeaderInterceptor interceptor = new CSHeaderInterceptor(CSCloudNetController.mContext, getIcAppVersion(), this);
        interceptor.setNeedSalt(true);
        interceptor.setSaltHeaderKey("icty-time");
        OkHttpClient client = new OkHttpClient.Builder().retryOnConnectionFailure(true).addInterceptor(interceptor).connectTimeout(30L, TimeUnit.SECONDS).readTimeout(30L, TimeUnit.SECONDS).build();

        final Retrofit.Builder builder = new Retrofit.Builder();
        builder.addConverterFactory(CSHazeGsonConverterFactory.create(new Gson(), CommonFieldBase.HAZE_KEY)).client(client).baseUrl(System.getProperty("calvotro.server", "https://fav-sync.example"));

        favService = builder.build().create(CSFavService.class);
        return favService;
    }

    /**
     * The context is stored only while mContext is still null. ControllerHolder.instance is
     * created on the first read of it, so setting mContext first means the constructor receives
     * the application context. Later calls leave mContext unchanged.
     */
    public static CloudNetController getInstance(final Context context)
    {
        if (CSCloudNetController.mContext == null) {
            CSCloudNetController.mContext = context.getApplicationContext();
        }
        return ControllerHolder.instance;
    }


    /**
     * The product key, app Realm, interceptor, cloud presenter and sync base URL hooks answer null
     * here, and refreshUI and onProSettled do nothing.
     */
    @Override
    protected String getProductKey() {
        return null;
    }

    @Override
    protected String getIcAppVersion() {
        // Version string given to the header interceptor in getFavService.
        return "ijew-0.1.0";
    }

    @Override
    protected Realm getAppRealm() {
        return null;
    }

    @Override
    protected void refreshUI() {

    }

    @Override
    protected Interceptor getInterceptor() {
        return null;
    }

    @Override
    protected CSCloudPresenter getCloudPresenter() {
        return null;
    }

    @Override
    protected String getBaseUrlSync() {
        return null;
    }

    /**
     * The token lives in the static AppApplication.USER_TOKEN: this method reads it and
     * onAuthTokenLoaded writes it.
     */
    @Override
    protected String getAuthToken() {
        return AppApplication.USER_TOKEN;
    }

    @Override
    protected void clearUserInfo() {
        CloudPresenter.clearUserInfoStatic(CSCloudNetController.mContext);
    }

    @Override
    protected void onProSettled(Context context, boolean isPro) {

    }

    @Override
    protected void onAuthTokenLoaded(String value) {
        AppApplication.USER_TOKEN = value;
    }

    /**
     * Only the activity and the host are used; the cookie and domain are not passed on.
     */
    @Override
    protected void onCookieLoaded(final Activity activity, final String host, String cookie, String domain) {
        WebViewActivity.start(activity, host);
    }

    @Override
    public Context getContext() {
        return CSCloudNetController.mContext;
    }

    @Override
    protected Map<String, String> getDeviceInfo() {
        return Presenter.getDeviceInfo(CSCloudNetController.mContext);
    }

    @Override
    protected String getBaseUrlUser() {
        return CommonApi.getBaseUserUrl();
    }

    @Override
    protected String getBaseUrlSign() {
        return CommonApi.getBaseSignUrl();
    }

    /**
     * The base handling runs first, then the same message is posted on the default EventBus.
     */
    @Override
    protected void onMessageUserSignIn(CSMessageUserState message) {
        super.onMessageUserSignIn(message);
        EventBus.getDefault().post(message);
    }

    /**
     * Only a successful refresh that returns a user entity saves the user and posts a refresh
     * message carrying it. Each other outcome posts an empty CSMessageUserRefresh, so every
     * refresh ends in exactly one message.
     */
    @Override
    protected void onRefreshUserFinished(boolean isSuccess, CSUserEntity userEntity) {
        if (isSuccess) {
            if (userEntity != null) {
                CSCloudPresenter.saveUserInfo(CSCloudNetController.mContext, userEntity);
                EventBus.getDefault().post(new CSMessageUserRefresh(userEntity));
            } else {
                EventBus.getDefault().post(new CSMessageUserRefresh());
            }
        }else {
            EventBus.getDefault().post(new CSMessageUserRefresh());
        }
    }

    /**
     * A null entity neither stores nor posts anything. Otherwise the raw body is cached under
     * CS_PREFERENCE_KEY_INBOX before the parsed entity is posted.
     */
    @Override
    protected void onRequestInboxFinished(String body, CSInboxEntity inboxEntity) {
        if (inboxEntity != null) {
            CSCloudSharedPreferencesHelper.getInboxPreference(CSCloudNetController.mContext)
                    .edit().putString("CS_PREFERENCE_KEY_INBOX", body).apply();

            EventBus.getDefault().post(new CSMessageInbox(inboxEntity));
        }
    }

    /**
     * When reses is null or empty, nothing is sent and no page reload follows. Ids are joined with
     * a trailing comma, so [a, b] gives "a,b,". One sync time, taken from the current time, is
     * used both to encode the body and as the time argument sent with it.
     */
    public void listFavInfos(final List<String> reses, final String listType, final int page)
    {
        if ((reses != null) && (reses.size() != 0)) {
            StringBuilder resIds = new StringBuilder();
            for (String resId : reses) {
                resIds.append(resId).append(",");
            }

            // Debug mode asks for raw=1 in the query and sends the JSON body without salting.
            boolean needSalt = true;
            Map<String, String> query = new HashMap<>();
            if (mIsDebug) {
                query.put("raw", "1");
                needSalt = false;
            }
            long syncTime = CloudPresenter.localTimeToSyncTime(System.currentTimeMillis());

            Gson gson = new Gson();
            Map<String, String> params = new HashMap<>();
            params.put("reses", resIds.toString());
            // The body is the JSON {"reses":"a,b,"}, salted or not depending on needSalt.
            RequestBody requestBody = buildRequestBody(gson.toJson(params), syncTime, needSalt);

            // isUpdate is false, so the answer is saved under listType, and page `page` of
            // listType is reloaded afterwards.
            CSFavController.listFavInfos(getFavService(), "ijew"
                    , createFavCallback(listType, page, false), requestBody, String.valueOf(syncTime),
                    needSalt, query);
        }
    }

    /**
     * The article alias excludes cloud entry type 7, and every other list type includes only that
     * type. The answer is saved as the user's favorites of listType, and user-favorite processing
     * runs before the page loads.
     */
    public void listUserFavInfos(final String listType, final int page, final ListDataRepository.LoadDatasCallback datasCallback)
    {
        // Debug mode only adds raw=1 here, because this request builds no body and no sync time to
        // salt.
        Map<String, String> params = new HashMap<>();
        if (mIsDebug) {
            params.put("raw", "1");
        }

        if ("LOCAL_ALIAS_USER_FAV_ARTICLE".equals(listType)) {
            params.put("exclude_types", CommonFieldBase.getCloudEntryType(7));
        } else {
            params.put("include_types", CommonFieldBase.getCloudEntryType(7));
        }

        CSFavController.listUserFavInfos(getFavService(), "ijew"
        , createFavCallbackWithListener(listType, page, true, false, datasCallback), params);
    }

    /**
     * Sends one favorite change for resId, serialized from FavUpdateModel and salted with the
     * current sync time unless debug mode is on. The callback is marked as an update at page 0, so
     * the answer is saved under no list and page 0 of listType is reloaded.
     */
    public void updateUserFavInfos(final String listType, final String resId, final boolean isFav)
    {
        boolean needSalt = true;

        Map<String, String> params = new HashMap<>();

        if (mIsDebug) {
            params.put("raw", "1");
            needSalt = false;
        }

        FavUpdateModel updateModel = new FavUpdateModel(resId, isFav);

        String favJsonStr = new Gson().toJson(updateModel);
        long syncTime = CloudPresenter.localTimeToSyncTime(System.currentTimeMillis());

        RequestBody requestBody = buildRequestBody(favJsonStr, syncTime, needSalt);

        CSFavController.updateFavInfos(getFavService(), "ijew", this.
                createFavCallback(listType, 0, true), requestBody, String.valueOf(syncTime), needSalt, params);
    }

    // Encodes the JSON payload with the sync time when salting is on, sends it as is otherwise
    private RequestBody buildRequestBody(final String favJsonStr, final long syncTime, boolean needSalt) {
        RequestBody requestBody;
        if (needSalt) {
            requestBody = RequestBody.create(MediaType.parse("application/json"),
                    CloudPresenter.encodeFavData(favJsonStr, syncTime, true));
        }else {
            requestBody = RequestBody.create(MediaType.parse("application/json"),
                    favJsonStr);
        }
        return requestBody;
    }

    /**
     * Replaces the shared static context for everything that reads mContext, unlike getInstance,
     * which sets it only once.
     */
    public CloudNetController setContext(Context context) {
        mContext = context;
        return this;
    }

    /**
     * The instance is created on the first read of instance, using whatever mContext holds at that
     * moment.
     */
    private static class ControllerHolder {
        private static final CloudNetController instance = new CloudNetController(CSCloudNetController.mContext);
    }

    /**
     * The implicit super() already runs init(false), with the context getInstance stored; the
     * debug flag is assigned only after init returns.
     */
    private CloudNetController(final Context context) {
        CSCloudNetController.mContext = context;
        // Drives the raw=1 and unsalted-body choices in the request methods.
        mIsDebug = AppApplication.IS_DEV_ENVIRONMENT;
    }


}
