/*
 * Client for the app's content data endpoints, built on the shared base network controller.
 * getInstance must run first, since it sets the context and builds dataRetrofit; each request
 * method then creates listService from dataRetrofit if that has not happened yet, adds common
 * query parameters and enqueues its call. Answers are delivered in different ways. List pages are
 * reworked by Presenter and saved in RealmListData before the caller is told on the main thread.
 * Favorites fetched by cloud token go through Presenter's favorite saving. Search, category and
 * unread results go out as EventBus messages. The language in request paths comes from the stored
 * text-language setting.
 */
package com.calvotro.jewel.net;

import android.content.Context;

import com.calvotro.clover_app.models.CSMessageUpdateInfo;
import com.calvotro.clover_app.models.HonoredModel;
import com.calvotro.clover_app.models.MessageHonored;
import com.calvotro.clover_app.net.CSAppService;
import com.calvotro.clover_app.net.CSBaseNetController;
import com.calvotro.jewel.config.CommonApi;
import com.calvotro.jewel.data.ListDataRepository;
import com.calvotro.jewel.models.CateInfoModel;
import com.calvotro.jewel.models.ListDataModel;
import com.calvotro.jewel.models.MessageCategoryInfo;
import com.calvotro.jewel.models.MessageSearchData;
import com.calvotro.jewel.models.MessageUnRead;
import com.calvotro.jewel.models.OnRelatedResponse;
import com.calvotro.jewel.models.RealmListData;
import com.calvotro.jewel.presenter.Presenter;
import com.calvotro.jewel.ui.utils.SharedPreferencesHelper;
import com.calvotro.jewel.ui.utils.ThreadpoolHelper;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class NetController extends CSBaseNetController
{
    private Retrofit dataRetrofit;
    /**
     * Shared by all request methods; whichever request runs first creates it.
     */
    private ListService listService;

    // Adds the app version and platform to the query of every data request
    private Map<String, String> addCommonParams(Map<String, String> params) {
        // A null map is replaced by a new one. A non-null map is changed in place, so the caller's
        // map also gains these keys and any page or search keys added later.
        if (params == null) {
            params = new HashMap<>();
        }
        params.put("app_ver", "53");
        params.put("ver", "android");
        return params;
    }

    /**
     * Setup runs only while the instance has no context. getInstance must run before any request,
     * since dataRetrofit stays null until then; it is synchronized so that no caller gets the
     * instance between the context being set and dataRetrofit being built.
     */
    public static synchronized NetController getInstance(final Context context)
    {
        if (ControllerHolder.instance.getContext() == null) {
            ControllerHolder.instance.setContext(context.getApplicationContext());
            OkHttpClient client = new OkHttpClient.Builder()
                    .cookieJar(new CookieJar() {
                        // Cookies are kept in memory per host for the life of this client. Each
                        // response replaces that host's whole list, and a host with no entry gets
                        // an empty list.
                        private final HashMap<String, List<Cookie>> cookieStore = new HashMap<>();
                        @Override
                        public synchronized void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
                            cookieStore.put(url.uri().getHost(), cookies);
                        }

                        @Override
                        public synchronized List<Cookie> loadForRequest(HttpUrl url) {
                            List<Cookie> cookies = cookieStore.get(url.uri().getHost());
                            return cookies !=  null ? cookies : new ArrayList<>();
                        }
                    })
                    .connectTimeout(30L, TimeUnit.SECONDS)
                    .readTimeout(30L, TimeUnit.SECONDS)
                    .build();

            Retrofit.Builder builder = new Retrofit.Builder();
            builder.addConverterFactory(GsonConverterFactory.create()).client(client);

            // A system property can override the base URL; otherwise a fixed default is used.
            String baseDataUrl = System.getProperty("calvotro.server", "https://data-cdn.example");
            builder.baseUrl(baseDataUrl);

            ControllerHolder.instance.setDataRetrofit(builder.build());
        }
        return ControllerHolder.instance;
    }

    @Override
    protected int getVersionCode() {
        // Version code reported to the base controller; it is separate from the app_ver value 53
        // sent on data requests.
        return 6;
    }

    @Override
    protected String getAppName() {
        return "jewel_android";
    }

    @Override
    protected String getAppBundleId() {
        return "com.calvotro.jewel";
    }

    @Override
    protected String getChannel() {
        return CommonApi.getChannel(mContext);
    }

    public Retrofit getDataRetrofit() {
        return dataRetrofit;
    }

    /**
     * The cloud token is posted as the form field reses. A non-null body is saved as the user's
     * favorites of listType. User-favorite processing then runs with dataCallback even when the
     * body was null. On failure, page 0 of listType is loaded and dataCallback is not passed on.
     */
    public void listDatasByCloudToken(final String listType, final String cloudToken,
                                      Map<String, String> extras, final
                                           ListDataRepository.LoadDatasCallback dataCallback)
    {
        if (listService == null) {
            listService = dataRetrofit.create(ListService.class);
        }
        extras = addCommonParams(extras);

        Map<String, String> fieldParams = new HashMap<>();
        fieldParams.put("reses", cloudToken);

        Call<List<ListDataModel>> call = listService.listDatasByCloudToken(fieldParams, extras);
        call.enqueue(new Callback<List<ListDataModel>>()
        {
            @Override
            public void onResponse(final Call<List<ListDataModel>> call, final Response<List<ListDataModel>> response)
            {
                final List<ListDataModel> dataModels = response.body();
                ThreadpoolHelper.getInstance().execute(new Runnable() {
                    public void run() {
                        if (dataModels != null) {
                            Presenter.saveFavDatas(NetController.this.mContext,
                                    dataModels, listType, true);
                        }
                        Presenter.processUserFav(dataCallback);
                    }
                });
            }

            public void onFailure(Call<List<ListDataModel>> call, Throwable t) {
                Presenter.loadDatas(listType, 0, null);
            }
        });
    }

    /**
     * Posted sticky, so subscribers that register later still receive the last honored model.
     */
    @Override
    protected void onGetHonoredResponse(HonoredModel honoredModel) {
        EventBus.getDefault().postSticky(new MessageHonored(honoredModel));
    }

    @Override
    protected void postUpdateEvent(CSMessageUpdateInfo updateInfo) {
        EventBus.getDefault().post(updateInfo);
    }

    /**
     * The raw JSON is cached in preferences before it is parsed and posted as CateInfoModel.
     * Failures and an empty body post nothing.
     */
    public void requestCategoryInfo(Map<String, String> extras)
    {
        if (listService == null) {
            listService = dataRetrofit.create(ListService.class);
        }
        extras = addCommonParams(extras);
        final Gson gson = new Gson();
        Call<ResponseBody> call = listService.requestCategoryInfo(extras);
        call.enqueue(new Callback<ResponseBody>()
        {
            @Override
            public void onResponse(Call<ResponseBody> call, final Response<ResponseBody> response)
            {
                ThreadpoolHelper.getInstance().execute(new Runnable() {
                    @Override
                    public void run() {
                        String cateInfoString = null;
                        try {
                            if (response.body() != null) {
                                // string() consumes the body, which can be read only once, so the
                                // text is kept in cateInfoString for both caching and parsing.
                                cateInfoString = response.body().string();
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        if (cateInfoString != null) {
                            SharedPreferencesHelper.getCateInfoPreference(mContext).edit()
                                    .putString("PREFERENCE_KEY_CATE_INFO", cateInfoString).apply();
                            CateInfoModel cateInfoModel = gson.fromJson(cateInfoString, CateInfoModel.class);
                            if (cateInfoModel != null) EventBus.getDefault().post(new MessageCategoryInfo(cateInfoModel));
                        }
                    }
                });

            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {

            }
        });
    }

    /**
     * Fetches one page of a category and stores it. checkUnread picks the mode. An unread check
     * computes unread counts and never calls dataCallback. A normal load reports through
     * Presenter.onLocalDataArrived on the main thread.
     */
    public void requestDataList(final String category, final int page, Map<String, String> extras,
                                final boolean checkUnread, final ListDataRepository.LoadDatasCallback dataCallback)
    {
        if (listService == null) {
            listService = dataRetrofit.create(ListService.class);
        }
        extras = addCommonParams(extras);

        extras.put("page", String.valueOf(page));

        final Gson gson = new Gson();
        String lang = getLanguageCode(mContext);
        Call<List<ListDataModel>> call = listService.listDatas(category, lang, extras);
        call.enqueue(new Callback<List<ListDataModel>>() {

            public void onResponse(Call<List<ListDataModel>> call, final Response<List<ListDataModel>> response) {
               ThreadpoolHelper.getInstance().execute(new Runnable() {
                   public void run() {
                       // A null body still goes through every later step, and Gson writes it as
                       // the JSON text null when the page is saved.
                       final List<ListDataModel> dataList = response.body();
                       if (checkUnread) {
                           Presenter.checkUnReadNums(mContext, category, dataList);
                       }

                       // Feature, column, opinion, news, events and magazine pages are passed to
                       // mergeFocusData, and brand pages to sortWikiData. Any other category skips
                       // this step.
                       switch (category)
                       {
                           case "feature_jewel":
                           case "column_jewel":
                           case "opinion_jewel":
                           case "news_jewel":
                           case "events_jewel":
                           case "magazine_jewel":
                               Presenter.mergeFocusData(mContext, dataList);
                               break;
                           case "brands_jewel":
                               Presenter.sortWikiData(mContext, dataList);
                               break;
                           default:
                       }

                       // The save is called on the pool thread before the main-thread notification
                       // is queued.
                       RealmListData.save(new RealmListData(category, page, gson.toJson(dataList)));

                       if (!checkUnread) {
                           ThreadpoolHelper.getMainThreadInstance().execute(new Runnable() {
                               public void run() {
                                   Presenter.onLocalDataArrived(category, page, dataCallback);
                               }
                           });
                       }
                   }
               });
            }

            // Unread checks post an empty MessageUnRead. List loads report the failure only to a
            // non-null callback.
            public void onFailure(Call<List<ListDataModel>> call, Throwable t) {
                if (checkUnread) {
                    EventBus.getDefault().post(new MessageUnRead());
                }else if (dataCallback != null) {
                    dataCallback.onDataNotAvailable();
                }
            }
        });
    }

    /**
     * Always asks for page 1, and parses the answer inside the Retrofit callback itself rather
     * than in the thread pool. A missing body, a missing key, a parse error, a null listener or a
     * failed call each end without any report.
     */
    public void requestReleatedDataList(final String entryId, Map<String, String> extras, final OnRelatedResponse listener)
    {
        if (listService == null) {
            listService = dataRetrofit.create(ListService.class);
        }
        extras = addCommonParams(extras);
        extras.put("page", String.valueOf(1));

        final Gson gson = new Gson();
        String lang = getLanguageCode(mContext);
        Call<ResponseBody> call = listService.listRelates(entryId, lang, extras);
        call.enqueue(new Callback<ResponseBody>() {

            public void onResponse(Call<ResponseBody> call, final Response<ResponseBody> response) {
                String jsonString = null;
                try {
                    if (response.body() != null) {
                        jsonString = response.body().string();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }

                if (jsonString != null) {

                    String jsonArrayStr = null;
                    try {
                        // The related entries are the array under the key equal to entryId: for
                        // entryId "42", a body {"42":[{...}]} yields a list with one item.
                        jsonArrayStr = new JSONObject(jsonString).getJSONArray(entryId).toString();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }


                    if (jsonArrayStr != null) {
                        List<ListDataModel> dataModels = null;
                        try {
                            dataModels = gson.fromJson(jsonArrayStr, new TypeToken<List<ListDataModel>>() {
                            }.getType());
                        } catch (Exception ignored) {
                            // entries that cannot be parsed as a list are ignored
                        }
                        if (dataModels != null && listener != null) {
                            listener.onResponse(dataModels);
                        }
                    }
                }
            }

            public void onFailure(Call<ResponseBody> call, Throwable t) {

            }
        });
    }

    /**
     * Stored text language 2 (simplified) gives zh-hans and 1 (traditional) gives zh-hk. 0 (origin)
     * and any other value give zh-hans.
     */
    private String getLanguageCode(Context mContext) {
        int textLanguage = SharedPreferencesHelper.getTextLanguage(mContext);
        String lang;
        switch (textLanguage)
        {
            case SharedPreferencesHelper.LOCAL_TYPE_SIMPLE_CHINESE:
                lang = "zh-hans";
                break;
            case SharedPreferencesHelper.LOCAL_TYPE_TRADITION_CHINESE:
                lang = "zh-hk";
                break;
            case SharedPreferencesHelper.LOCAL_TYPE_ORIGIN:
                //default == case 0
            default:
                lang = "zh-hans";
                break;
        }
        return lang;
    }

    /**
     * Results and failures go out only as MessageSearchData events. A success carries the body,
     * which may be null, together with the page; a failure posts an empty message.
     */
    public void requestSearchDataList(String searchText, final int page, Map<String, String> extras)
    {
        if (listService == null) {
            listService = dataRetrofit.create(ListService.class);
        }
        extras = addCommonParams(extras);
        extras.put("page", String.valueOf(page));
        extras.put("search_text", searchText);

        String lang = getLanguageCode(mContext);
        Call<List<ListDataModel>> call = listService.searchData(lang, extras);
        call.enqueue(new Callback<List<ListDataModel>>()
        {
            public void onResponse(Call<List<ListDataModel>> call, Response<List<ListDataModel>> response) {
                List<ListDataModel> dataList = response.body();
                EventBus.getDefault().post(new MessageSearchData(dataList, page));
            }

            public void onFailure(Call<List<ListDataModel>> call, Throwable t) {
                EventBus.getDefault().post(new MessageSearchData());
            }
        });
    }

    /**
     * Replaces the Retrofit used for later requests, but a listService already created keeps using
     * the one it was made from.
     */
    public NetController setDataRetrofit(Retrofit retrofit) {
        dataRetrofit = retrofit;
        return this;
    }

    /**
     * Sends a request to the given URL through the base class's app Retrofit with no parameters
     * and ignores both the result and any failure. initAppRetrofit runs first so that mAppRetrofit
     * exists before the service is created from it.
     */
    public void requestTrackUrl(String url) {
        initAppRetrofit();
        if (mAppService == null) {
            mAppService = mAppRetrofit.create(CSAppService.class);
        }
        HashMap<String, String> params = new HashMap<String, String>();

        Call<ResponseBody> request = mAppService.getByUrl(url, params);
        request.enqueue(new Callback<ResponseBody>()
        {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {

            }
        });
    }

    /**
     * The instance is created without a context; getInstance supplies the context on its first
     * call.
     */
    private static class ControllerHolder {
        private static final NetController instance = new NetController();
    }

    private NetController() {
    }
}
