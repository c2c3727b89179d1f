/*
 * Robolectric tests that drive the category, list-by-alias, search, related-map and image-pager
 * screens against the data the server at calvotro.server returns. Each test calls a screen's own
 * static start() from a throwaway host activity. Then open() takes the intent that start()
 * recorded on the application shadow, checks its target class and builds that activity. Network
 * answers arrive on other threads, so every check on loaded data waits in Ui.waitUntil, which
 * idles the main looper between polls. Row contents are read by binding fresh view holders in
 * row(), so they do not depend on what is laid out on screen.
 */
package com.calvotro.jewel;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.calvotro.jewel.models.ListDataModel;
import com.calvotro.jewel.models.MessageSearchData;
import com.calvotro.jewel.net.NetController;
import com.calvotro.jewel.ui.activity.CategoryActivity;
import com.calvotro.jewel.ui.activity.DataListActivity;
import com.calvotro.jewel.ui.activity.ImageListActivity;
import com.calvotro.jewel.ui.activity.RelatedActivity;
import com.calvotro.jewel.ui.activity.SearchActivity;
import com.calvotro.jewel.ui.activity.WebViewActivity;
import com.calvotro.jewel.ui.adapter.MainRecyclerAdapter;
import com.calvotro.jewel.ui.utils.SharedPreferencesHelper;
import com.calvotro.jewel.ui.views.ImageJavascriptInterface;
import com.calvotro.jewel.ui.views.LocalMapView;
import com.google.gson.Gson;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import okhttp3.OkHttpClient;

import static android.os.Looper.getMainLooper;
import static com.calvotro.jewel.ReaderTest.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Categories, list by alias, search, related on a map and the image pager, against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    /**
     * The shadow of this application records every activity start, so getNextStartedActivity()
     * reads back the intents that start() and row clicks send.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every controller that open() builds, so closeScreens can pause, stop and destroy it after
     * the test.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @Before
    public void setUp() {
        // Must run before any screen is created, because the app's singletons would otherwise
        // still hold an earlier test's application.
        Ui.resetProcessState(app);
    }

    @After
    public void closeScreens() {
        for (ActivityController<?> c : opened) c.pause().stop().destroy();
    }

    // ---------- categories ----------

    @Test
    public void categoriesShowServersMagazineCategoriesAndTapOpensTheList() throws Exception {
        // start() sends the intent through the host, and open() then fails the test unless that
        // intent targets CategoryActivity.
        CategoryActivity.start(host());
        RecyclerView list = open(CategoryActivity.class).setup().get().findViewById(com.calvotro.clhaze.R.id.recyclerView);
        // Waits for the network copy of the categories, since the adapter is empty until an answer
        // has been handled on the main looper.
        Ui.waitUntil(() -> list.getAdapter().getItemCount() > 0, 10000);
        // "Magazine" is the root item and is left out.
        assertEquals(Arrays.asList("Features", "Columns", "Opinion", "News", "Events"), texts(list, R.id.jewel_ui_category_name));
        // Position 3 is "News" in the list just asserted, so the click should ask for the
        // news_jewel list.
        row(list, 3).performClick();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(DataListActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("news_jewel", next.getStringExtra("PARAM_ALIAS"));
    }

    @Test
    public void categoriesShowTheCachedCopyFirstThenTheNetworkCopy() throws Exception {
        // Seeds the cached copy with one normal category and one with is_root 1, so the expected
        // single "Old" row shows that root items are also dropped from the cache.
        SharedPreferencesHelper.getCateInfoPreference(app).edit().putString("PREFERENCE_KEY_CATE_INFO",
                "{categories:{magazine_jewel:[{alias:'old_jewel',title:'Old',is_root:0},{alias:'r',title:'Root',is_root:1}]}}").commit();
        CategoryActivity.start(host());
        // Only create() runs here, so what the list holds at this point can only have come from
        // the cache and not from the network.
        ActivityController<CategoryActivity> c = open(CategoryActivity.class).create();
        RecyclerView list = c.get().findViewById(com.calvotro.clhaze.R.id.recyclerView);
        assertEquals(Arrays.asList("Old"), texts(list, R.id.jewel_ui_category_name));
        // After the rest of the lifecycle, the network copy of five categories replaces the cached
        // row.
        c.start().resume().visible();
        Ui.waitUntil(() -> list.getAdapter().getItemCount() == 5, 10000);
        assertEquals("Features", texts(list, R.id.jewel_ui_category_name).get(0));
    }

    // ---------- list by alias ----------

    @Test
    public void dataListShowsTheAliasListWithTheTitleItImplies() throws Exception {
        DataListActivity.start(host(), "news_jewel");
        ActivityController<DataListActivity> screen = open(DataListActivity.class).setup();
        // Rotated, the screen comes back with its one list.
        screen.recreate();
        assertEquals(1, screen.get().getSupportFragmentManager().getFragments().size());
        DataListActivity a = screen.get();
        FrameLayout title = (FrameLayout) a.findViewById(com.calvotro.clhaze.R.id.toolbar_title_layout);
        assertEquals("NEWS", ((TextView) title.findViewById(R.id.toolbar_text_title)).getText().toString());
        RecyclerView list = (RecyclerView) a.findViewById(R.id.list);
        Ui.waitUntil(() -> guids(list).size() > 0, 10000);
        // The trailing 0 is the entry for the loading row at the end, which the paging test below
        // scrolls to in order to get page 2.
        assertEquals(Arrays.asList(5301, 5302, 5303, 5304, 5305, 5306, 0), guids(list));

        // An alias without a text title gets the logo.
        DataListActivity.start(host(), "video_jewel");
        // For video_jewel, the first child of the title layout is expected to be an image with a
        // background rather than the text title.
        View logo = ((ViewGroup) open(DataListActivity.class).setup().get()
                .findViewById(com.calvotro.clhaze.R.id.toolbar_title_layout)).getChildAt(0);
        assertTrue(logo instanceof ImageView && logo.getBackground() != null);
    }

    // ---------- search ----------

    @Test
    public void searchShowsTheServersMatches() throws Exception {
        SearchActivity.start(host());
        SearchActivity a = open(SearchActivity.class).setup().get();
        RecyclerView list = (RecyclerView) a.findViewById(R.id.list);
        // Passing true submits the query, which starts the search request.
        find(a.getWindow().getDecorView(), SearchView.class).setQuery("pearl", true);
        Ui.waitUntil(() -> guids(list).size() > 0, 10000);
        assertEquals(Arrays.asList(1006, 4505, 4007, 2007, 3006, 5402, 0), guids(list));
    }

    @Test
    public void searchWithNoMatchShowsTheEmptyTextAndAMatchHidesItAgain() throws Exception {
        SearchActivity.start(host());
        SearchActivity a = open(SearchActivity.class).setup().get();
        RecyclerView list = (RecyclerView) a.findViewById(R.id.list);
        View empty = a.findViewById(R.id.text_empty);
        SearchView searchView = find(a.getWindow().getDecorView(), SearchView.class);
        // The nanoTime suffix makes the query differ from every earlier query in the run, so it is
        // expected to match nothing.
        searchView.setQuery("zzqx" + System.nanoTime(), true);
        Ui.waitUntil(() -> empty.getVisibility() == View.VISIBLE, 10000);
        // The empty text and the list are expected to swap visibility, one shown while the other
        // is GONE.
        assertEquals(View.GONE, list.getVisibility());
        searchView.setQuery("lisbon", true);
        Ui.waitUntil(() -> list.getVisibility() == View.VISIBLE, 10000);
        assertEquals(View.GONE, empty.getVisibility());
        // Only 1001 is expected, with no trailing 0, unlike the seven-entry pages, which end in a
        // loading row.
        assertEquals(Arrays.asList(1001), guids(list));
    }

    @Test
    public void searchPageOneReplacesAndLaterPagesAppend() throws Exception {
        SearchActivity.start(host());
        SearchActivity a = open(SearchActivity.class).setup().get();
        RecyclerView list = (RecyclerView) a.findViewById(R.id.list);
        // A later page that comes while the list is still null is kept.
        ListDataModel early = new Gson().fromJson("{guid:77,type:1,title:'Early'}", ListDataModel.class);
        // The assertion follows the post at once, so the screen must take the event on the posting
        // thread; a page-2 result that arrives while the list is still null becomes the data
        // instead of being dropped.
        EventBus.getDefault().post(new MessageSearchData(new ArrayList<>(Arrays.asList(early)), 2));
        assertEquals(Arrays.asList(77), guids(list));

        // The rows the list's change notices add up to, which must match the data.
        int[] notified = {0};
        // notified starts at 0 even though the list already holds one row. The final 13 can only
        // match if an onChanged set the full count and every later insert and remove was then
        // reported.
        list.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override public void onChanged() { notified[0] = list.getAdapter().getItemCount(); }
            @Override public void onItemRangeInserted(int start, int count) { notified[0] += count; }
            @Override public void onItemRangeRemoved(int start, int count) { notified[0] -= count; }
        });
        SearchView searchView = find(a.getWindow().getDecorView(), SearchView.class);
        // Page 1 of "the" gives six entries plus the loading row, seven in all.
        searchView.setQuery("the", true);
        Ui.waitUntil(() -> guids(list).size() == 7, 10000);
        assertEquals(Arrays.asList(1001, 4001, 5001, 1002, 2001, 4002, 0), guids(list));
        // Scrolling to the loading row asks for page 2, which replaces that row.
        list.scrollToPosition(6);
        Ui.waitUntil(() -> guids(list).size() > 7, 10000);
        // Page 2 takes the place of the loading row: 6 entries from page 1, then 6 from page 2,
        // then a new loading row, 13 in all.
        assertEquals(Arrays.asList(1001, 4001, 5001, 1002, 2001, 4002, 4501, 5101, 1003, 2002, 3001, 4003, 0), guids(list));
        assertEquals(13, notified[0]);

        searchView.setQuery("pearl", true);
        // A new query's page 1 replaces all 13 rows instead of adding to them.
        Ui.waitUntil(() -> guids(list).size() == 7 && guids(list).get(0) == 1006, 10000);
    }

    // ---------- related on a map ----------

    @Test
    public void relatedListsTheEntriesByDistanceWithMarkersAndTapOpensTheReader() throws Exception {
        // The related entries are measured from the opened entry's own coordinates, since no
        // device position exists yet.
        RelatedActivity a = openRelated(1001, 38.7223, -9.1393);
        RecyclerView list = (RecyclerView) a.findViewById(R.id.list_related);
        Ui.waitUntil(() -> list.getAdapter().getItemCount() == 3, 10000);
        assertEquals(Arrays.asList("Casa do Cristal", "Rua Aurea Goldsmith", "Tagus Pearl Room"), texts(list, R.id.text_view_title));
        // Rows are sorted by ascending distance, which is shown in kilometres with two decimals.
        assertEquals(Arrays.asList("1.07 KM", "1.32 KM", "1.71 KM"), texts(list, R.id.text_view_distance));
        // Four markers for three related rows: the unknown-id test below shows one marker when
        // nothing is related, which counts as the extra one here.
        assertEquals(4, markers(a).size());
        row(list, 0).performClick();
        assertEquals(WebViewActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void relatedForAnUnknownIdListsNothing() throws Exception {
        RelatedActivity a = openRelated(424242, 38.7223, -9.1393);
        // With no rows ever arriving there is no count to wait for, so the test waits until OkHttp
        // has no call left running.
        OkHttpClient http = (OkHttpClient) NetController.getInstance(a).getDataRetrofit().callFactory();
        Ui.waitUntil(() -> http.dispatcher().runningCallsCount() == 0, 10000);
        // After the calls finish, their callbacks may still be queued on the main looper, so the
        // looper is idled before checking that the list is empty.
        shadowOf(getMainLooper()).idle();
        assertEquals(0, ((RecyclerView) a.findViewById(R.id.list_related)).getAdapter().getItemCount());
        assertEquals(1, markers(a).size());
    }

    @Test
    public void relatedReSortsFromTheUsersPositionWhenALocationArrives() throws Exception {
        // The permission and an enabled GPS provider are what AMapLocationClient checks in begin()
        // before it asks LocationManager for updates; without both it reports a failure and the
        // list would never be re-sorted.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        RelatedActivity a = openRelated(1001, 38.7223, -9.1393);
        RecyclerView list = (RecyclerView) a.findViewById(R.id.list_related);
        Ui.waitUntil(() -> list.getAdapter().getItemCount() == 3, 10000);
        assertEquals("Casa do Cristal", texts(list, R.id.text_view_title).get(0));

        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(38.7071);
        here.setLongitude(-9.1365);
        here.setTime(System.currentTimeMillis());
        // The simulated position goes to the listener that AMapLocationClient registered with
        // LocationManager, which hands it on to the screen.
        shadowOf(locationManager).simulateLocation(here);
        Ui.waitUntil(() -> texts(list, R.id.text_view_title).get(0).equals("Tagus Pearl Room"), 5000);
        // From the new position the order reverses, and Tagus Pearl Room at 0.00 KM lies at that
        // point to within the shown precision.
        assertEquals(Arrays.asList("Tagus Pearl Room", "Rua Aurea Goldsmith", "Casa do Cristal"), texts(list, R.id.text_view_title));
        assertEquals("0.00 KM", texts(list, R.id.text_view_distance).get(0));
        // The received latitude is also stored, and it reads back as the string "38.7071".
        assertEquals("38.7071", SharedPreferencesHelper.getLatitude(a));
    }

    // ---------- image pager ----------

    @Test
    public void imagePagerOpensFromTheReadersImageAtThatImage() throws Exception {
        Activity reader = host();
        // Drives the reader's JavaScript bridge directly: three images are registered, then the
        // second is opened, so the pager should hold 3 pages and start at index 1.
        ImageJavascriptInterface page = new ImageJavascriptInterface(reader, new WebView(reader));
        String server = System.getProperty("calvotro.server");
        for (String name : new String[]{"a", "b", "c"}) page.addImage(server + "/media/img/" + name + "-640x480.png");
        page.openImage(server + "/media/img/b-640x480.png");
        // Idles the looper so that any start posted by openImage is recorded before open() reads
        // the next started intent.
        shadowOf(getMainLooper()).idle();
        ViewPager pager = open(ImageListActivity.class).setup().get().findViewById(com.calvotro.clhaze.R.id.viewPager);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
    }

    // ---------- helpers ----------

    private Activity host() {
        // A bare, fully set-up activity that serves only as the context the screens' start()
        // methods launch from.
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** The screen for the intent that the app's own start() just sent. */
    private <T extends Activity> ActivityController<T> open(Class<T> type) {
        // Consumes the next recorded start, so each open() must follow exactly one start() or
        // click that launched the given type.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        ActivityController<T> c = Robolectric.buildActivity(type, intent);
        opened.add(c);
        return c;
    }

    private RelatedActivity openRelated(int guid, double lat, double lng) {
        // Builds a minimal entry from JSON with only the fields RelatedActivity is given here:
        // guid, type and coordinates.
        ListDataModel entry = new Gson().fromJson("{guid:" + guid + ",type:1,latitude:" + lat + ",longitude:" + lng + "}", ListDataModel.class);
        RelatedActivity.start(host(), entry);
        return open(RelatedActivity.class).setup().get();
    }

    private static List<?> markers(RelatedActivity a) throws Exception {
        // Reads LocalMapView's private markers list by reflection, so renaming that field breaks
        // these tests.
        Field field = LocalMapView.class.getDeclaredField("markers");
        field.setAccessible(true);
        return (List<?>) field.get(a.findViewById(R.id.mapview));
    }

    @SuppressWarnings("unchecked")
    private static View row(RecyclerView list, int position) {
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = list.getAdapter();
        // Creates and binds a new holder for the position instead of looking up a laid-out child,
        // so off-screen rows work too and each call returns a new view.
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        return holder.itemView;
    }

    private static List<String> texts(RecyclerView list, int id) {
        List<String> texts = new ArrayList<>();
        // Every row must contain a TextView with the given id; a missing one makes findViewById
        // return null and the test fails.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            texts.add(((TextView) row(list, i).findViewById(id)).getText().toString());
        }
        return texts;
    }

    private static List<Integer> guids(RecyclerView list) {
        List<Integer> guids = new ArrayList<>();
        List<ListDataModel> data = ((MainRecyclerAdapter) list.getAdapter()).getDataList();
        // A null data list gives an empty result, so the waits can poll before anything has
        // loaded.
        if (data != null) for (ListDataModel model : data) guids.add(model.getGuid());
        return guids;
    }
}
