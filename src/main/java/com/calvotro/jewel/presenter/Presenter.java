/*
 * Static helpers for the list screens: reading stored list pages out of Realm as JSON, picking
 * cover image URLs by list alias, measuring the screen and status bar, sharing through images
 * decoded by Fresco, and keeping favourite infos in memory. Favourites take this path:
 * saveFavDatas with a CSFavModel merges each answer of the favourites host into static maps
 * guarded by the fav_infos lock. processUserFav then exchanges the user's favourite tokens for
 * entries through NetController and registers the waiting callback in exchanging_callbacks.
 * saveFavDatas with a model list stores those entries as page 1, and the next processUserFav call
 * for the same callback delivers them. getLocalDatas applies a copy of the known infos to every
 * page it reads back, and loadDatas posts them as MessageFavData, using up the user_favs_changed
 * flag once. clearUserFavDatas resets the maps, the waiting callbacks and the stored favourite
 * lists.
 */
package com.calvotro.jewel.presenter;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.calvotro.clover_app.helpers.UserPrivacyDialogHelper;
import com.calvotro.clover_cloud.models.CSFavInfoModel;
import com.calvotro.clover_cloud.models.CSFavModel;
import com.calvotro.clover_cloud.net.CSCloudNetController;
import com.calvotro.clover_common.CSShareHelper;
import com.calvotro.clover_common.ViewHelper;
import com.calvotro.jewel.R;
import com.calvotro.jewel.config.CommonFieldBase;
import com.calvotro.jewel.data.ListDataRepository;
import com.calvotro.jewel.models.CateInfoModel;
import com.calvotro.jewel.models.ListDataModel;
import com.calvotro.jewel.models.MessageCategoryInfo;
import com.calvotro.jewel.models.MessageClearRefreshState;
import com.calvotro.jewel.models.MessageFavData;
import com.calvotro.jewel.models.MessageUnReadNums;
import com.calvotro.jewel.models.OnRelatedResponse;
import com.calvotro.jewel.models.RealmListData;
import com.calvotro.jewel.models.UiSetsEntity;
import com.calvotro.jewel.net.NetController;
import com.calvotro.jewel.ui.activity.WebViewActivity;
import com.calvotro.jewel.ui.utils.AnalyticsHelper;
import com.calvotro.jewel.ui.utils.CircleBitmapDisplayer;
import com.calvotro.jewel.ui.utils.SharedPreferencesHelper;
import com.calvotro.jewel.ui.utils.ThreadpoolHelper;
import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.DataSource;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.core.ImagePipeline;
import com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber;
import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;

import io.realm.Realm;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URI;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.Executor;

import org.greenrobot.eventbus.EventBus;

public class Presenter
{
    /**
     * Collects the cover URL and every entry image URL of page 1 of five fixed aliases. Each entry
     * adds its cover URL as getListDataCoverUrl picks it, even when that pick is null or empty, so
     * the list can hold such values.
     */
    public static List<String> getAllImageUrl(Context context)
    {
        List<String> image_url_list = new ArrayList<>();
        Gson gson = new Gson();
        Realm realm = Realm.getDefaultInstance();
        List<String> alias_list = new ArrayList<>();
        alias_list.add("cover_jewel");
        alias_list.add("video_jewel");
        alias_list.add("brands_jewel");
        alias_list.add("wiki_jewel");
        alias_list.add("magazine_jewel");
        for (String alias : alias_list)
        {
            // Only page 1 of each alias is read; an alias that was never stored is skipped rather
            // than ending the loop.
            RealmListData realmListData = RealmListData.getModelByAlias(realm, alias, 1);
            if (realmListData == null)
            {
                continue;
            }
            // The anonymous TypeToken subclass keeps the generic List<ListDataModel> type at
            // runtime, so Gson builds ListDataModel objects and not maps.
            List<ListDataModel> data_list = gson.fromJson(realmListData.getJsonString(), new TypeToken<List<ListDataModel>>()
            {}.getType());
            if (data_list == null) continue; // a page stored from an empty body reads back as null
            for (ListDataModel model : data_list)
            {
                // The alias decides which cover field is used. brands_jewel and wiki_jewel fall to
                // the default branch (landscape 568h, else landscape), and cover_jewel gets the
                // landscape 568h cover because no thumbnail is forced here.
                image_url_list.add(getListDataCoverUrl(context, model, alias));
                List<String> entry_imgs = model.getEntry_imgs();
                if (entry_imgs != null && entry_imgs.size() > 0)
                {
                    image_url_list.addAll(entry_imgs);
                }
            }
        }
        realm.close();
        return image_url_list;
    }
    
    public static float getImageAspecByUrl(String image_url, float default_aspect_ratio)
    {
        if (image_url == null)
        {
            return default_aspect_ratio;
        }
        URI uri = URI.create(image_url);
        String fragment = uri.getFragment();
        if (fragment == null)
        {
            return default_aspect_ratio;
        }
        try
        {
            int width_pixel = Integer.valueOf(fragment.split("=")[1]);
            return (float) width_pixel / 320.0F;
        }
        catch (Exception e)
        {
        }
        return default_aspect_ratio;
    }
    
    /**
     * Posts the category info cached in preferences first, so subscribers can draw at once. It
     * then always asks NetController for the category info, whether or not a cached copy existed.
     */
    public static void requestCateInfo(Context context)
    {
        SharedPreferences share_prefer = SharedPreferencesHelper.getCateInfoPreference(context);
        String last_cate_info_string = share_prefer.getString("PREFERENCE_KEY_CATE_INFO", null);
        if (last_cate_info_string != null)
        {
            Gson gson = new Gson();
            // A stored string that parses to null, such as an empty one, posts nothing; the
            // network request below still runs.
            CateInfoModel last_info = gson.fromJson(last_cate_info_string, CateInfoModel.class);
            if (last_info != null)
            {
                EventBus.getDefault().post(new MessageCategoryInfo(last_info));
            }
        }
        NetController.getInstance(context).requestCategoryInfo(null);
    }
    
    public static String getListDataCoverUrl(Context context, ListDataModel model, String alias)
    {
        return getListDataCoverUrl(context, model, alias, false);
    }
    
    /**
     * Picks the cover URL of one entry by list alias, focus flag and force_thumb_image. A switch
     * on a String throws NullPointerException for a null alias, so alias must be set. For most
     * fields an empty string counts as missing, just like null.
     */
    public static String getListDataCoverUrl(Context context, ListDataModel model, String alias,
            boolean force_thumb_image)
    {
        String image_url = null;
        
        switch (alias)
        {
            case "LOCAL_ALIAS_USER_FAV_WIKI":
            case "LOCAL_ALIAS_USER_FAV_ARTICLE":
            case "feature_jewel":
            case "column_jewel":
            case "LOCAL_ALIAS_SEARCH":
            case "opinion_jewel":
            case "news_jewel":
            case "events_jewel":
            case "video_jewel":
            case "magazine_jewel":
                // For focus entries the chain is landscape HD, then cover, then landscape, each
                // tried only when the one before is null or empty.
                if (isJewelApp())
                {
                    if (model.getIs_focus() == 1)
                    {
                        // 横屏焦点图
                        image_url = model.getCover_landscape_hd();
                        if (image_url == null || image_url.equals(""))
                        {
                            image_url = model.getCover();
                        }
                        if (image_url == null || image_url.equals(""))
                        {
                            image_url = model.getCover_landscape();
                        }
                    }
                    else
                    {
                        // 默认缩略封面图
                        image_url = model.getCover_thumb_hd();
                    }
                }
                else
                {
                    if (model.getIs_focus() == 1)
                    {
                        // 焦点图
                        image_url = model.getCover_hd();
                        if (image_url == null || image_url.equals(""))
                        {
                            image_url = model.getCover();
                        }
                    }
                    else
                    {
                        // 默认缩略封面图
                        image_url = model.getCover_thumb_hd();
                    }
                }
                break;
            case "cover_jewel": // 主cover列表
                // force_thumb_image matters only for cover_jewel; the other aliases ignore it.
                if (force_thumb_image)
                {
                    // 若要求缩略图, 则使用小图
                    image_url = model.getCover_thumb_hd();
                }
                else
                {
                    // 普通焦点图 默认横屏 这里用568h版本
                    image_url = model.getCover_landscape_568h();
                    if (image_url == null || image_url.equals(""))
                    {
                        image_url = model.getCover_landscape();
                    }
                }
                break;
            default:
                // 其它的使用横屏图
                image_url = model.getCover_landscape_568h() != null ? model.getCover_landscape_568h()
                        : model.getCover_landscape();
                break;
        }
        return image_url;
    }
    
    /**
     * Writes each entry's favourite count and liked state from favModel, matched by cloud token.
     * The list is changed in place. context is not read, so null is accepted; getLocalDatas passes
     * null.
     */
    public static void addFavInfos(Context context, List<ListDataModel> data_list, CSFavModel favModel)
    {
        if (data_list == null || data_list.size() == 0)
        {
            return;
        }
        if (favModel == null)
        {
            return;
        }
        Map<String, CSFavInfoModel> favInfos = favModel.getEntries();
        if (favInfos == null)
        {
            return;
        }
        for (ListDataModel data : data_list)
        {
            // A cloud_guid of 0 means the entry has no cloud token; it keeps its own count and
            // state.
            if (data.getCloud_guid() != 0)
            {
                // The token is built from type and guid and must equal the keys the favourites
                // host used in favModel's entries. An entry with no matching info is left
                // untouched.
                String token = CommonFieldBase.getCloudToken(data.getType(), data.getCloud_guid());
                CSFavInfoModel info = favInfos.get(token);
                if (info != null)
                {
                    data.setFavNum(info.getFavs_count_str());
                    data.setLiked(info.isFaved());
                }
            }
        }
    }
    
    // 内容高度超过ScrollView高度时才能滚动
    public static boolean canScroll(ScrollView scrollView)
    {
        // Only the first child is measured, as a ScrollView holds a single child. Example: view
        // height 1000, child 950, paddings 30 and 30 gives 1000 < 1010, so it can scroll. With no
        // child the answer is false.
        View child = scrollView.getChildAt(0);
        if (child != null)
        {
            int child_height = child.getHeight();
            return scrollView.getHeight() < child_height + scrollView.getPaddingTop() + scrollView.getPaddingBottom();
        }
        return false;
    }
    
    public static void requestHonoredInfos(Context context)
    {
        NetController.getInstance(context).requestHonoredInfos();
    }
    
    public static void requestSearchData(Context context, String keyword, int page)
    {
        NetController.getInstance(context).requestSearchDataList(keyword, page, null);
    }
    
    /*
     * 检查列表内容是否未读，如果有的话，就发送未读消息
     *
     */
    public static void checkUnReadNums(Context context, String alias, List<ListDataModel> data_list)
    {
        if (data_list == null)
        {
            return;
        }
        int unread_count = 0;
        SharedPreferences sharedPreferences = SharedPreferencesHelper.getDataLastUpdatePreference(context);
        long last_update_timestamp = sharedPreferences.getLong(alias, 0);
        
        for (ListDataModel model : data_list)
        {
            long data_date = model.getPubdate_timestamp() * 1000L;// 转为毫秒
            if (last_update_timestamp < data_date)
            {
                // 有更新的内容新于上次看的时间
                unread_count++;
            }
        }
        // A count of zero posts nothing, so subscribers hear only about lists that have unread
        // entries.
        if (unread_count != 0)
        {
            // 有未读数必须提醒
            EventBus.getDefault().post(new MessageUnReadNums(unread_count, alias));
        }
    }
    
    /**
     * Gives the full display size including system bars. API 17 and up use getRealSize. API 14 to
     * 16 call getRawWidth and getRawHeight by reflection. Older devices, or a failed reflection
     * call, return a Point of 0,0.
     */
    public static Point getRealScreenSize(Context context)
    {
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point point = new Point();
        int sdk_int = Build.VERSION.SDK_INT;
        if (sdk_int >= Build.VERSION_CODES.JELLY_BEAN_MR1)
        {
            display.getRealSize(point);
        }
        else if (sdk_int >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
        {
            try
            {
                // invoke returns Object; the cast to Integer unboxes into the int field and would
                // throw if the method returned anything else.
                point.x = (Integer) Display.class.getMethod("getRawWidth").invoke(display);
                point.y = (Integer) Display.class.getMethod("getRawHeight").invoke(display);
            }
            catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException e)
            {
            }
        }
        return point;
    }
    
    /**
     * Display.getSize gives the area left for the app, without the navigation bar, which
     * getNavigationBarHeight compares with the real size.
     */
    public static Point getAppUsableScreenSize(Context context)
    {
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size;
    }
    
    /**
     * 获取虚拟按键的高度
     *
     * @param context
     *            上下文
     * @return 虚拟按键的高度, 无虚拟按键返回0
     */
    public static int getNavigationBarHeight(Context context)
    {
        // The width is compared first, so a navigation bar on the side in landscape is measured by
        // width. Example: real 1080x2340 and usable 1080x2214 give 126. When the real size is 0,0
        // (old devices) neither test holds and 0 is returned.
        Point appUsableSize = getAppUsableScreenSize(context);
        Point realScreenSize = getRealScreenSize(context);
        if (appUsableSize.x < realScreenSize.x)
        {
            return realScreenSize.x - appUsableSize.x;
        }
        else if (appUsableSize.y < realScreenSize.y)
        {
            return realScreenSize.y - appUsableSize.y;
        }
        else
        {
            return 0;
        }
    }
    
    /**
     * Stretches the toolbar under a translucent status bar: the height becomes action bar height
     * plus status bar height, with the status bar part as top padding. Example: 72 px status bar
     * and 168 px action bar give 240 px with 72 px top padding. When ViewHelper reports 0, the
     * toolbar keeps its layout height.
     */
    public static void setToolbarHeight(Activity activity, Toolbar toolbar)
    {
        // 标题栏高度加上StatusBar的高度
        int status_bar_height = ViewHelper.getStatusBarHeight(activity);
        if (status_bar_height != 0)
        {
            // Below KitKat the status bar offset is dropped, so the toolbar gets only the default
            // action bar height and no top padding.
            status_bar_height = Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT ? 0 : status_bar_height;
            // getDimension returns pixels as a float; the int cast drops the fraction.
            int toolbar_height = (int) (status_bar_height + activity.getResources().getDimension(R.dimen.abc_action_bar_default_height_material));
            toolbar.getLayoutParams().height = toolbar_height;
            toolbar.setPadding(0, status_bar_height, 0, 0);
        }
    }
    
    /**
     * Builds request parameters in bracketed form keys. The uuid is the per-device ANDROID_ID. The
     * name joins brand and model with no separator, so BRAND "abc" and MODEL "X1" give "abcX1".
     */
    public static Map<String, String> getDeviceInfo(Context context)
    {
        Map<String, String> device_info = new HashMap<String, String>();
        device_info.put("device[device_model]", "Android");
        device_info.put("device[device_uuid]",
                Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
        device_info.put("device[device_name]", Build.BRAND + Build.MODEL);
        return device_info;
    }

    /**
     * Clears the memory and disk caches of Fresco's image pipeline, so later image requests load
     * again from their source.
     */
    public static void clearFrescoCache()
    {
        ImagePipeline imagePipeline = Fresco.getImagePipeline();
        imagePipeline.clearCaches();
    }

    public static boolean isNetworkAvailable(Context context)
    {
        // getActiveNetworkInfo returns null when there is no default network, which counts as
        // offline, as does a missing service.
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(context.CONNECTIVITY_SERVICE);
        if (cm == null)
        {
            return false;
        }
        else
        {
            NetworkInfo info = cm.getActiveNetworkInfo();
            return (info != null && info.isConnected() && info.getState() == NetworkInfo.State.CONNECTED);
        }
    }

    // 合并焦点图数据
    public static void mergeFocusData(final Context context, List<ListDataModel> data_list)
    {
        // The is_focus_pin value that a following entry must have to join the group.
        final int tag = 1;
        if (data_list == null || data_list.size() == 0)
        {
            return;
        }
        else
        {
            ListIterator<ListDataModel> iterator = data_list.listIterator();
            while (iterator.hasNext())
            {
                ListDataModel model = iterator.next();
                UiSetsEntity ui_sets = model.getUi_sets();
                // 判断是否为焦点图
                if (model.getIs_focus() == 1 && ui_sets != null)
                {
                    if (ui_sets.getIs_focus_pin() == 1)
                    {
                        int tag_id = ui_sets.getFocus_pin_group();
                        // 比较后面数据的tag是否属于同一组, 非焦点图跳过
                        while (iterator.hasNext())
                        {
                            ListDataModel focus = iterator.next();
                            UiSetsEntity compare_ui_sets = focus.getUi_sets();
                            if (focus.getIs_focus() == 1 && compare_ui_sets != null)
                            {
                                if (compare_ui_sets.getIs_focus_pin() == tag
                                        && compare_ui_sets.getFocus_pin_group() == tag_id)
                                {
                                    // An existing focus_group on the head entry is kept and
                                    // extended, so running this twice over the same models appends
                                    // again.
                                    List<ListDataModel> focus_group = model.getFocus_group();
                                    if (focus_group == null)
                                    {
                                        focus_group = new ArrayList<>();
                                    }
                                    focus_group.add(focus);
                                    model.setFocus_group(focus_group);
                                    iterator.remove();
                                }
                                else
                                {
                                    // Stepping back makes the outer loop's next() return this same
                                    // entry, so an entry of another group can start its own group.
                                    if (iterator.hasPrevious())
                                    {
                                        iterator.previous();
                                    }
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    // remove pinned data（点赞和备忘录中的不显示置顶图标）
    public static List<ListDataModel> removeDataPinned(List<ListDataModel> data_list)
    {
        if (data_list == null || data_list.size() == 0)
        {
            return null;
        }
        List<ListDataModel> new_list = new ArrayList<>(data_list);
        ListIterator<ListDataModel> iterator = new_list.listIterator();
        while (iterator.hasNext())
        {
            ListDataModel model = iterator.next();
            if (model.isPinned())
            {
                iterator.remove();
            }
        }
        return new_list;
    }
    
    /**
     * Sorts by ListDataModel's own ordering, then inserts a pinned header row titled with the
     * first character before each run of titles sharing that character. Example: "Amber", "Agate",
     * "Beryl" sort to Agate, Amber, Beryl and become A, Agate, Amber, B, Beryl. Every title must
     * be non-null and non-empty, or charAt(0) throws.
     */
    public static void sortWikiData(Context context, List<ListDataModel> data_list)
    {
        if (data_list == null || data_list.size() == 0)
        {
            return;
        }
        else
        {
            Collections.sort(data_list);
            // Starting at char 0 makes the first entry always get a header, unless its title
            // itself begins with '\0'.
            char last_word = 0;
            ListIterator<ListDataModel> iterator = data_list.listIterator();
            while (iterator.hasNext())
            {
                ListDataModel data = iterator.next();
                char str_char = data.getTitle().charAt(0);
                if (str_char != last_word)
                {
                    ListDataModel model = new ListDataModel();
                    model.setPinned(true);
                    model.setTitle(String.valueOf(str_char));
                    // Right after next() there is always a previous element. previous() steps back
                    // before the current entry, add() puts the header there, and next() returns
                    // the current entry again, so the loop goes on after it.
                    if (iterator.hasPrevious())
                    {
                        iterator.previous();
                        iterator.add(model);
                        iterator.next();
                    }
                    last_word = str_char;
                }
            }
            
        }
    }

    //取得关联新闻
    public static void getRelatedNews(Context context, String eid, OnRelatedResponse onRelatedResponse)
    {
        NetController.getInstance(context).requestReleatedDataList(eid, null, onRelatedResponse);
    }
    
    // 用于标题栏的文字视图
    public static View getToolbarTextView(Context context, String title)
    {
        // With a null root, the layout_* attributes of the layout's root are not applied until the
        // view is added to a parent such as the toolbar.
        View view = LayoutInflater.from(context).inflate(R.layout.layout_toolbar_title, null, false);
        ((TextView) view.findViewById(R.id.toolbar_text_title)).setText(title);
        return view;
    }
    
    // Get the month in string
    public static String getMonthString(Calendar calendar)
    {
        switch (calendar.get(Calendar.MONTH))
        {
            case Calendar.JANUARY:
                return "JAN";
            case Calendar.FEBRUARY:
                return "FEB";
            case Calendar.MARCH:
                return "MAR";
            case Calendar.APRIL:
                return "APR";
            case Calendar.MAY:
                return "MAY";
            case Calendar.JUNE:
                return "JUN";
            case Calendar.JULY:
                return "JUL";
            case Calendar.AUGUST:
                return "AUG";
            case Calendar.SEPTEMBER:
                return "SEP";
            case Calendar.OCTOBER:
                return "OCT";
            case Calendar.NOVEMBER:
                return "NOV";
            case Calendar.DECEMBER:
                return "DEC";
            default:
                return null;
        }
    }
    
    /**
     * The stored language code indexes the language_names array. Example: with three names, codes
     * 0 to 2 pick a name, while 3 or -1 give the fixed Simplified Chinese label.
     */
    public static String getLocalStringName(Context context)
    {
        String[] array = context.getResources().getStringArray(R.array.language_names);
        int code = SharedPreferencesHelper.getTextLanguage(context);
        if (code >= array.length || code < 0)
        {
            // 当前的不在可用范围内 用默认简体
            return "大陆简体";
        }
        return array[code];
    }
    
    // 判断是否为MIUI的判断代码
    public static boolean isMIUI()
    {
        boolean isMiui = false;
        if (android.os.Build.MANUFACTURER.equals("Xiaomi"))
        {
            Properties prop = new Properties();
            try
            {
                prop.load(new FileInputStream(new File(Environment.getRootDirectory(), "build.prop")));
            }
            catch (IOException e)
            {
                e.printStackTrace();
                return false;
            }
            isMiui = (prop.getProperty("ro.miui.ui.version.code", null) != null
                    || prop.getProperty("ro.miui.ui.version.name", null) != null
                            || prop.getProperty("ro.miui.internal.storage", null) != null);
        }
        return isMiui;
    }
    
    /**
     * Switches the status bar icons through MIUI's extra window flag, found by reflection. The
     * result is true only when that reflection succeeded. Devices that are not MIUI, or a null
     * window, return false and change nothing.
     */
    public static boolean SetMIUIStatusBarLightMode(Window window, boolean isLightMode)
    {
        boolean result = false;
        if (isMIUI() && window != null)
        {
            Class clazz = window.getClass();
            try
            {
                int darkModeFlag = 0;
                Class layoutParams = Class.forName("android.view.MiuiWindowManager$LayoutParams");
                Field field = layoutParams.getField("EXTRA_FLAG_STATUS_BAR_DARK_MODE");
                // For a static field the object passed to getInt is ignored, so passing the class
                // works.
                darkModeFlag = field.getInt(layoutParams);
                Method setExtraFlags = clazz.getMethod("setExtraFlags", int.class, int.class);
                if (isLightMode)
                {
                    // setExtraFlags takes a value and a mask: giving the flag as both sets it, and
                    // 0 with the flag as mask clears it.
                    setExtraFlags.invoke(window, darkModeFlag, darkModeFlag);// StatusBar黑色模式
                }
                else
                {
                    setExtraFlags.invoke(window, 0, darkModeFlag);// StatusBar恢复为白色模式
                }
                result = true;
            }
            catch (Exception e)
            {
            }
            // This system flag is set only inside the MIUI branch, so other devices never get it
            // here. setSystemUiVisibility replaces the whole flag set, so any visibility flags set
            // earlier on the decor view are dropped.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            {
                // 同时设置系统的浅色状态栏标志
                if (isLightMode)
                {
                    if (window != null)
                    {
                        View decorView = window.getDecorView();
                        if (decorView != null)
                        {
                            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
                        }
                    }
                }
            }
        }
        return result;
    }
    /**
     * Loads the image into img_view as a circle, cached in memory and on disk.
     * resetViewBeforeLoading clears the previous bitmap, so a reused view does not show an old
     * image while loading. The true argument has the loader measure the view's actual size.
     */
    public static void showRoundImage(ImageView img_view, String image_url, ImageLoader imageLoader)
    {
        DisplayImageOptions option = new DisplayImageOptions.Builder().cacheOnDisk(true).cacheInMemory(true)
                .resetViewBeforeLoading(true).displayer(new CircleBitmapDisplayer()).build();
        ImageViewAware imageAware = new ImageViewAware(img_view, true);
        imageLoader.displayImage(image_url, imageAware, option);
    }
    
    // 隐私保护声明
    public static void showPrivacyDialog(final Activity activity)
    {
        // Shown until the user agrees once. Declining closes the screen, so the app is not used
        // without the agreement.
        final SharedPreferences preferences = activity.getSharedPreferences("PREFERENCE_NAME_PRIVACY", Context.MODE_PRIVATE);
        // A finishing activity gets no dialog, since its window is going away. The agreement flag
        // lives in its own preferences file, apart from the other settings.
        if (activity.isFinishing() || preferences.getBoolean("PREFERENCE_KEY_PRIVACY_AGREED", false))
        {
            return;
        }
        // The dialog is attached to the activity's decor view. Both links open a WebViewActivity
        // with the address NetController gives.
        UserPrivacyDialogHelper.forceShowPrivacyDialog(activity, activity.getWindow().getDecorView(), new UserPrivacyDialogHelper.OnPrivacyClickListener()
        {
            @Override
            public void onPrivacyClick(View v)
            {
                WebViewActivity.start(activity, NetController.getInstance(activity).getPrivacyUrl());
            }

            @Override
            public void onUserAgentClick(View v)
            {
                WebViewActivity.start(activity, NetController.getInstance(activity).getUserAgentUrl());
            }

            @Override
            public void onConfirmClick(View v, Activity confirmActivity)
            {
                // apply() writes in the background, but the in-memory preferences change at once,
                // so a new check in the same process already sees the agreement.
                preferences.edit().putBoolean("PREFERENCE_KEY_PRIVACY_AGREED", true).apply();
            }

            @Override
            public void onCancelClick(View v, Activity cancelActivity)
            {
                // The activity to close comes from the helper's callback, not from the captured
                // one.
                cancelActivity.finish();
            }
        });
    }
    
    /*
     * Checks the unread counts of the three badge tabs: page 1 of each is fetched with the unread
     * check, and each count arrives as MessageUnReadNums.
     */
    public static void checkAllDatas(Context context)
    {
        String[] tab_aliases = {"magazine_jewel", "brands_jewel", "video_jewel"};
        for (String alias : tab_aliases)
        {
            NetController.getInstance(context).requestDataList(alias, 1, null, true, null);
        }
    }
    
    /**
     * A random version 4 UUID in its 36-character text form, so two calls give different ids.
     */
    public static String generateRandomId()
    {
        return UUID.randomUUID().toString();
    }
    
    /**
     * Decodes the app icon from resources through Fresco and shares it with the app's title,
     * subject and link. If decoding fails, only the text is shared. The resize options cap the
     * decode at 3000 px.
     */
    public static void shareApp(final Context context)
    {
        String image_uri = "res:///" + R.drawable.app_icon;
        ImageRequest request = ImageRequestBuilder.newBuilderWithSource(Uri.parse(image_uri)).setResizeOptions(new ResizeOptions(3000, 3000, 3000)).build();
        ImagePipeline imagePipeline = Fresco.getImagePipeline();
        DataSource<CloseableReference<CloseableImage>> dataSource = imagePipeline.fetchDecodedImage(request, null);
        dataSource.subscribe(new BaseBitmapDataSubscriber()
        {
            @Override
            public void onNewResultImpl(Bitmap bitmap)
            {
                // The share runs inside the callback because Fresco keeps the bitmap valid only
                // until onNewResultImpl returns; copying or sharing it later could find it
                // recycled.
                CSShareHelper.shareTextImage(context, context.getString(R.string.share_app_title), context.getString(R.string.share_app_subject),
                        context.getString(R.string.share_app_url), bitmap, "com.calvotro.jewel.fileProvider");
                // The analytics event is sent on the UI thread only when context is an Activity;
                // with another kind of Context nothing is sent.
                if (context instanceof Activity)
                {
                    ((Activity) context).runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // Inside the Runnable, getClass() names the anonymous Runnable class
                            // (a Presenter$... name), which becomes the event's category.
                            AnalyticsHelper.sendEvent(getClass().getName(),
                                    "Sections",
                                    "ClickButton",
                                    "Share");
                        }
                    });
                }
            }
        
            @Override
            public void onFailureImpl(DataSource dataSource)
            {
                CSShareHelper.shareText(context, context.getString(R.string.share_app_title), context.getString(R.string.share_app_subject),
                        context.getString(R.string.share_app_url));
            }
        }, new Executor()
        {
            // The executor runs each callback at once on the thread that delivers the result, so
            // sharing happens off the UI thread.
            @Override
            public void execute(Runnable command)
            {
                command.run();
            }
        });
    }
    
    public static void shareEntry(Context context, final ListDataModel model, String alias)
    {
        shareEntry(context, model, alias, null);
    }
    
    /**
     * Shares one entry with an image: jewel_share_image_url when given, else the cover that
     * getListDataCoverUrl picks for alias. A null context or model does nothing.
     */
    public static void shareEntry(final Context context, final ListDataModel model, final String alias,
            String jewel_share_image_url)
    {
        if (context == null || model == null)
        {
            return;
        }
        
        String uri = jewel_share_image_url == null ? getListDataCoverUrl(context, model, alias) : jewel_share_image_url;
        ImageRequest request = ImageRequest.fromUri(uri);
        ImagePipeline imagePipeline = Fresco.getImagePipeline();
        DataSource<CloseableReference<CloseableImage>> dataSource = imagePipeline.fetchDecodedImage(request, null);
        dataSource.subscribe(new BaseBitmapDataSubscriber()
        {
            @Override
            public void onNewResultImpl(Bitmap bitmap)
            {
                StringBuilder text_sb = new StringBuilder();
                // The text reads "title - summary", a line break, the share link, then the app's
                // "from" suffix. A null title or summary is appended as the word "null".
                text_sb.append(model.getTitle()).append(" - ").append(model.getSummary()).append("\n").append(model.getLink_share()).append(context.getString(R.string.share_text_from_jewel));
                CSShareHelper.shareTextImage(context, model.getTitle(), text_sb.toString(),
                        context.getString(R.string.share_app_url), bitmap, "com.calvotro.jewel.fileProvider");
            }
        
            @Override
            public void onFailureImpl(DataSource dataSource)
            {
                // Without an image, the share keeps the entry title but uses the app's generic
                // subject and link in place of the entry text.
                CSShareHelper.shareText(context, model.getTitle(), context.getString(R.string.share_app_subject), context.getString(R.string.share_app_url));
            }
        }, new Executor()
        {
            @Override
            public void execute(Runnable command)
            {
                command.run();
            }
        });
    }

    //判断是否是Jewel app
    public static boolean isJewelApp()
    {
        // Always true, so getListDataCoverUrl always takes its jewel branches.
        return true;
    }

    /**
     * Maps the text size code to a zoom value: 0 gives 80, 1 gives 90, 2 keeps 100, 3 gives 120
     * and 4 gives 130. Any other code also gives 100, like the middle size.
     */
    public static int getNewsTextZoomByCode(int code)
    {
        int zoom_size = 100;
        switch (code)
        {
            case 0:
                zoom_size = 80;
                break;
            case 1:
                zoom_size = 90;
                break;
            case 2:
                // 中间值
                break;
            case 3:
                //大一号
                zoom_size = 120;
                break;
            case 4:
                // 特大
                zoom_size = 130;
                break;
            default:
                break;
        }
        return zoom_size;
    }

    /**
     * Stores the text language (a SharedPreferencesHelper.LOCAL_TYPE_*), which picks the lang of the
     * next data requests, and has the lists load again from the network.
     */
    public static void setLocalType(Context context, int localType)
    {
        // The language is written first, so every reload set off by the cache clear and the posted
        // message already reads the new one.
        SharedPreferencesHelper.setTextLanguage(context, localType);
        ListDataRepository.getInstance(context).clearAllCache();
        EventBus.getDefault().post(new MessageClearRefreshState());
    }

    // Favourite counts and states known so far, by cloud token (answers of the favourites host)
    private static final Map<String, CSFavInfoModel> fav_infos = new HashMap<>();
    // The signed-in user's favourite tokens per user-favourites alias (last answer of the favourites host)
    private static final Map<String, List<String>> user_fav_tokens = new HashMap<>();
    // Callbacks waiting for the user's favourite tokens to be exchanged for entries
    private static final Set<ListDataRepository.LoadDatasCallback> exchanging_callbacks =
            Collections.newSetFromMap(new WeakHashMap<ListDataRepository.LoadDatasCallback, Boolean>());
    // Set when the user's own favourites changed; carried by the next MessageFavData
    private static boolean user_favs_changed = false;

    /**
     * Keeps an answer of the favourites host. category is the list the answer was asked for; null
     * means the answer to the user's own change of a favourite, so the user's favourite lists are
     * out of date. With isUserFav the answer lists the user's favourites of category, whose tokens
     * processUserFav exchanges for entries.
     */
    public static void saveFavDatas(Context context, CSFavModel favModel, String category, boolean isUserFav)
    {
        Map<String, CSFavInfoModel> entries = favModel.getEntries();
        synchronized (fav_infos)
        {
            if (entries != null)
            {
                fav_infos.putAll(entries);
            }
            if (isUserFav && category != null)
            {
                // Example: category LOCAL_ALIAS_USER_FAV_WIKI with entries t1 and t2 stores [t1,
                // t2]. processUserFav later sends them as "t1,t2".
                user_fav_tokens.put(category, entries != null ? new ArrayList<>(entries.keySet()) : new ArrayList<String>());
            }
            if (category == null && !isUserFav)
            {
                user_favs_changed = true;
            }
        }
    }

    /**
     * Stores the entries the user's favourite tokens were exchanged for, as page 1 of listType. With
     * isUserFav they are all liked.
     */
    public static void saveFavDatas(Context context, List<ListDataModel> models, String listType, boolean isUserFav)
    {
        if (isUserFav)
        {
            for (ListDataModel model : models)
            {
                model.setLiked(true);
            }
        }
        RealmListData.save(new RealmListData(listType, 1, new Gson().toJson(models)));
    }

    /**
     * The next step for the user's favourites of a list screen. After the favourites host answered,
     * the tokens are exchanged for entries on the data host (an empty set is stored as an empty
     * list at once). After the exchange answered, the stored entries go to the callback on the main
     * thread. Only callbacks from ListDataRepository name their list; others are ignored.
     */
    public static void processUserFav(final ListDataRepository.LoadDatasCallback callback)
    {
        if (!(callback instanceof ListDataRepository.PageCallback))
        {
            return;
        }
        final String alias = ((ListDataRepository.PageCallback) callback).getAlias();
        synchronized (exchanging_callbacks)
        {
            if (exchanging_callbacks.remove(callback))
            {
                // remove() both tests and clears the registration under one lock, so only one call
                // delivers for a finished exchange.
                deliverLocalDatas(alias, 1, callback);
                return;
            }
        }
        List<String> tokens;
        synchronized (fav_infos)
        {
            tokens = user_fav_tokens.get(alias);
        }
        if (tokens == null)
        {
            return;
        }
        if (tokens.isEmpty())
        {
            // Stored without calling the callback; a later read of page 1 finds an empty list
            // instead of null.
            RealmListData.save(new RealmListData(alias, 1, "[]"));
            return;
        }
        // Tokens are joined with commas, with none before the first: [t1, t2, t3] gives
        // "t1,t2,t3".
        StringBuilder reses = new StringBuilder();
        for (String token : tokens)
        {
            if (reses.length() > 0)
            {
                reses.append(",");
            }
            reses.append(token);
        }
        // The callback is registered before the request goes out, so an answer that comes back
        // quickly already finds it waiting.
        synchronized (exchanging_callbacks)
        {
            exchanging_callbacks.add(callback);
        }
        NetController.getInstance(CSCloudNetController.mContext).listDatasByCloudToken(alias, reses.toString(), null, callback);
    }

    /**
     * Hands page of listType, with the known favourite infos, to callback on the main thread, then
     * posts those infos as MessageFavData for listType. Page 0 or no callback only posts.
     */
    public static void loadDatas(final String listType, final int page, final ListDataRepository.LoadDatasCallback callback)
    {
        if (callback != null && page > 0)
        {
            deliverLocalDatas(listType, page, callback);
        }
        boolean update_user;
        // Reading and clearing the flag under one lock means only one MessageFavData carries true
        // for each change.
        synchronized (fav_infos)
        {
            update_user = user_favs_changed;
            user_favs_changed = false;
        }
        EventBus.getDefault().post(new MessageFavData(listType, getFavModel(), update_user));
    }

    /**
     * Runs on the main thread once a page from the network has been stored: hands the stored page
     * to callback, or reports that there is none.
     */
    public static void onLocalDataArrived(String category, int page, ListDataRepository.LoadDatasCallback callback)
    {
        if (callback == null)
        {
            return;
        }
        List<ListDataModel> data_list = getLocalDatas(category, page);
        if (data_list != null)
        {
            callback.onDatasLoaded(data_list, true);
        }
        else
        {
            callback.onDataNotAvailable();
        }
    }

    /**
     * The stored page of alias with the known favourite infos applied, or null when it was never
     * stored or was stored from an empty body.
     */
    public static List<ListDataModel> getLocalDatas(String alias, int page)
    {
        String json_string = null;
        Realm realm = Realm.getDefaultInstance();
        try
        {
            RealmListData realmListData = RealmListData.getModelByAlias(realm, alias, page);
            if (realmListData != null)
            {
                json_string = realmListData.getJsonString();
            }
        }
        finally
        {
            realm.close();
        }
        if (json_string == null)
        {
            return null;
        }
        List<ListDataModel> data_list = new Gson().fromJson(json_string, new TypeToken<List<ListDataModel>>()
        {}.getType());
        addFavInfos(null, data_list, getFavModel());
        return data_list;
    }

    /**
     * Forgets the signed-out user's favourites: the known states and the stored favourite lists.
     */
    static void clearUserFavDatas()
    {
        synchronized (fav_infos)
        {
            fav_infos.clear();
            user_fav_tokens.clear();
            user_favs_changed = false;
        }
        synchronized (exchanging_callbacks)
        {
            exchanging_callbacks.clear();
        }
        RealmListData.deleteByAlias("LOCAL_ALIAS_USER_FAV_ARTICLE");
        RealmListData.deleteByAlias("LOCAL_ALIAS_USER_FAV_WIKI");
    }

    // A copy of the known favourite infos
    private static CSFavModel getFavModel()
    {
        CSFavModel favModel = new CSFavModel();
        synchronized (fav_infos)
        {
            favModel.setEntries(new HashMap<>(fav_infos));
        }
        return favModel;
    }

    // Main thread: the stored page, else onDataNotAvailable unless an exchange for it is still running
    private static void deliverLocalDatas(final String alias, final int page, final ListDataRepository.LoadDatasCallback callback)
    {
        ThreadpoolHelper.getMainThreadInstance().execute(new Runnable()
        {
            @Override
            public void run()
            {
                List<ListDataModel> data_list = getLocalDatas(alias, page);
                if (data_list != null)
                {
                    callback.onDatasLoaded(data_list, true);
                }
                else
                {
                    boolean exchanging;
                    synchronized (exchanging_callbacks)
                    {
                        exchanging = exchanging_callbacks.contains(callback);
                    }
                    if (!exchanging)
                    {
                        callback.onDataNotAvailable();
                    }
                }
            }
        });
    }
}
