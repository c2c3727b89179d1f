/*
 * Drives the app start and MainActivity's home screen under Robolectric, with data from the
 * replacement server named by the "calvotro.server" system property. Every test first points the
 * process-wide singletons at the current application. Tests that launch the activity keep its
 * controller so tearDown can take it down. Lists fill from network answers, so checks poll
 * conditions with Ui.waitUntil and a timeout. ListsTest reuses the static helpers for launching,
 * finding fragments and lists, and reading item titles and data; the remaining helpers speak plain
 * HTTP to the server.
 */
package com.calvotro.jewel;

import android.app.Application;
import android.content.Intent;
import android.provider.Settings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.calvotro.clover_app.helpers.CSAppImageLoader;
import com.calvotro.clover_cloud.models.user_entities.CSUserEntity;
import com.calvotro.clover_cloud.presenter.CSCloudPresenter;
import com.calvotro.clover_common.ViewHelper;
import com.calvotro.jewel.data.ListDataRepository;
import com.calvotro.jewel.models.ListDataModel;
import com.calvotro.jewel.net.CloudNetController;
import com.calvotro.jewel.net.NetController;
import com.calvotro.jewel.ui.activity.MainActivity;
import com.calvotro.jewel.ui.adapter.MainRecyclerAdapter;
import com.calvotro.jewel.ui.application.AppApplication;
import com.calvotro.jewel.ui.fragment.TodayFragment;
import com.calvotro.jewel.ui.utils.SharedPreferencesHelper;
import com.calvotro.jewel.ui.utils.WebViewPool;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import io.realm.Realm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The app start and the home screen with its tabs and badges. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    // Newest entry of the replacement server's data (data.json "newest", 09:00 UTC), in ms
    static final long NEWEST_MS = 1719565200000L;
    /**
     * One day in milliseconds; with NEWEST_MS it places last-seen times relative to the server's
     * newest entry.
     */
    static final long DAY_MS = 86400000L;

    private Application app;
    /**
     * Set only by tests that launch the activity; stays null otherwise.
     */
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The controllers are process-wide singletons: point them at this test's application.
        Ui.resetProcessState(app);
    }

    @After
    public void tearDown() {
        // Skips tests that never launched, and the one test that already destroyed its activity
        // itself.
        if (controller != null && !controller.get().isDestroyed()) controller.pause().stop().destroy();
    }

    /** Starts the app's launcher activity as Android does, with the launch intent. */
    static ActivityController<MainActivity> launch(Application app) {
        // Taking the launcher intent from the package manager checks the manifest as well: the
        // assertion fails unless MainActivity is the launcher.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        // setup drives the activity through create, start and resume, so the fragments and their
        // views exist on return.
        return Robolectric.buildActivity(MainActivity.class, launch).setup().visible();
    }

    static <T extends Fragment> T fragment(MainActivity main, Class<T> type) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            // Compares exact classes, so a subclass does not match; the first fragment of the type
            // wins, and null means none is attached.
            if (f.getClass() == type) return type.cast(f);
        }
        return null;
    }

    static RecyclerView list(Fragment f) {
        // Null-safe so polling conditions can call it before the fragment or its view exists.
        return f == null || f.getView() == null ? null : (RecyclerView) f.getView().findViewById(R.id.list);
    }

    static int count(RecyclerView list) {
        // Returns 0 while there is no list or adapter, so a condition such as a count of 7 just
        // stays false.
        return list == null || list.getAdapter() == null ? 0 : list.getAdapter().getItemCount();
    }

    static String badge(TabLayout tabs, int position) {
        // The badge is found by its tag inside the tab's custom view; when no such view exists the
        // tab shows no badge, hence null.
        TextView badge = tabs.getTabAt(position).getCustomView().findViewWithTag("badge");
        return badge == null ? null : badge.getText().toString();
    }

    /** The application as on a device, which has an ANDROID_ID (Robolectric gives none). */
    public static class DeviceApp extends AppApplication {
        @Override
        public void onCreate() {
            // Written before super.onCreate so the app's own start-up reads it. nanoTime makes a
            // fresh id each run, so the server's state cannot already hold it.
            Settings.Secure.putString(getContentResolver(), Settings.Secure.ANDROID_ID, "dev" + System.nanoTime());
            super.onCreate();
        }
    }

    @Test
    @Config(application = DeviceApp.class)
    public void appStartSetsUpLoadersAndRegistersTheDevice() throws Exception {
        assertTrue(ImageLoader.getInstance().isInited());
        assertNotNull(CSAppImageLoader.getInstance());
        // Opening and closing the default Realm fails unless start-up has initialised Realm.
        Realm.getDefaultInstance().close();
        String uuid = Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID);
        // Device registration is asynchronous, so the server's admin state is polled for up to 10
        // s until it lists this id.
        Ui.waitUntil(() -> get("/_admin/state").contains("\"uuid\":\"" + uuid + "\""), 10000);
    }

    @Test
    public void launchShowsFiveTabsAndTodayFilledFromServer() throws Exception {
        controller = launch(app);
        MainActivity main = controller.get();
        TabLayout tabs = main.findViewById(R.id.tab);
        assertEquals(5, tabs.getTabCount());
        // The first and last tabs carry no alias tag; the middle three carry the aliases of their
        // lists.
        String[] tags = {null, "magazine_jewel", "brands_jewel", "video_jewel", null};
        for (int i = 0; i < 5; i++) {
            assertEquals(tags[i], tabs.getTabAt(i).getTag());
            assertNotNull(((ImageView) tabs.getTabAt(i).getCustomView().findViewById(R.id.image)).getDrawable());
        }
        // The first tab starts out selected.
        assertEquals(0, tabs.getSelectedTabPosition());
        RecyclerView today = list(fragment(main, TodayFragment.class));
        Ui.waitUntil(() -> count(today) == 7, 10000);
        // page 1 of cover_jewel: six entries, then the type-888 entry that leads to page 2
        assertEquals("The Summer Salon Opens in Lisbon", titleAt(today, 0));
        // signed out, the last tab keeps its plain icon
        assertNull(((ImageView) tabs.getTabAt(4).getCustomView().findViewById(R.id.image)).getBackground());
    }

    @Test
    public void selectingATabSwitchesPageAndStoresLastSeenReselectScrollsToTop() throws Exception {
        controller = launch(app);
        MainActivity main = controller.get();
        TabLayout tabs = main.findViewById(R.id.tab);
        ViewPager pager = main.findViewById(R.id.viewPager);
        RecyclerView today = list(fragment(main, TodayFragment.class));
        Ui.waitUntil(() -> count(today) == 7, 10000);

        // Taken before the tap so the stored last-seen time can be bounded on both sides.
        long before = System.currentTimeMillis();
        tabs.getTabAt(2).select();
        Ui.waitUntil(() -> true, 0);
        assertEquals(2, pager.getCurrentItem());
        long seen = SharedPreferencesHelper.getDataLastUpdatePreference(app).getLong("brands_jewel", 0);
        assertTrue(seen >= before && seen <= System.currentTimeMillis());

        tabs.getTabAt(0).select();
        Ui.waitUntil(() -> true, 0);
        assertEquals(0, pager.getCurrentItem());
        // the first tab has no alias, so nothing is stored for it
        assertEquals(1, SharedPreferencesHelper.getDataLastUpdatePreference(app).getAll().size());

        // Scrolled away from the top; selecting the already selected first tab again must bring
        // the list back to position 0.
        today.scrollToPosition(4);
        Ui.waitUntil(() -> firstVisible(today) == 4, 5000);
        tabs.getTabAt(0).select();
        Ui.waitUntil(() -> firstVisible(today) == 0, 5000);
    }

    @Test
    public void signedInTheLastTabShowsTheRoundAvatar() throws Exception {
        String name = "u" + System.nanoTime();
        // Signs up over plain HTTP and stores the token and user before launch, so MainActivity
        // starts signed in.
        JSONObject answer = new JSONObject(post("/api/users/sign_up",
                "user[username]=" + name + "&user[email]=" + name + "@example.com&user[password]=secret1"));
        CSCloudPresenter.setAuthToken(app, answer.getString("auth_token"));
        CSCloudPresenter.saveUserInfo(app, new Gson().fromJson(answer.getJSONObject("user").toString(), CSUserEntity.class));

        controller = launch(app);
        TabLayout tabs = controller.get().findViewById(R.id.tab);
        ImageView avatar = tabs.getTabAt(4).getCustomView().findViewById(R.id.image);
        // Signed in, the last tab's image becomes a 32 dp avatar with 5 dp padding and a
        // background. In the signed-out case the background is null.
        assertEquals(ViewHelper.dp2px(32), avatar.getLayoutParams().width);
        assertEquals(ViewHelper.dp2px(5), avatar.getPaddingLeft());
        assertNotNull(avatar.getBackground());
    }

    @Test
    public void badgesCountEntriesNewerThanLastSeenAndGoWhenTheTabIsSelected() throws Exception {
        // video_jewel page 1 has entries 1..6 days older than the newest; three are newer than this
        SharedPreferencesHelper.getDataLastUpdatePreference(app).edit()
                .putLong("video_jewel", NEWEST_MS - DAY_MS * 7 / 2)
                .putLong("brands_jewel", System.currentTimeMillis()).apply();
        // Worked: the video cutoff is 3.5 days before the newest entry, so the entries 1, 2 and 3
        // days older count and those 4, 5 and 6 days older do not, giving "3". brands_jewel was
        // last seen now, so it shows no badge.
        controller = launch(app);
        TabLayout tabs = controller.get().findViewById(R.id.tab);
        // magazine_jewel was never seen: all six entries of its page 1 count (not the type-888 one)
        Ui.waitUntil(() -> badge(tabs, 1) != null && badge(tabs, 3) != null, 10000);
        assertEquals("6", badge(tabs, 1));
        assertEquals("3", badge(tabs, 3));
        // brands_jewel has nothing newer than its last-seen time
        assertNull(badge(tabs, 2));

        // Selecting the video tab removes its badge at once and stores the current time, later
        // than NEWEST_MS, while the magazine badge stays.
        tabs.getTabAt(3).select();
        assertNull(badge(tabs, 3));
        assertTrue(SharedPreferencesHelper.getDataLastUpdatePreference(app).getLong("video_jewel", 0) > NEWEST_MS);
        assertEquals("6", badge(tabs, 1));
    }

    @Test
    public void leavingHomeClearsRefreshStateAndCaches() throws Exception {
        controller = launch(app);
        MainActivity main = controller.get();
        RecyclerView today = list(fragment(main, TodayFragment.class));
        Ui.waitUntil(() -> count(today) == 7, 10000);
        // The list object is kept so a later reload can be told apart by reference rather than by
        // content.
        List<ListDataModel> shown = data(today);

        // stopped and shown again, the list loads page 1 from the network again
        controller.pause().stop();
        controller.restart().start().resume();
        // != compares identity: the adapter must hold a new list object with 7 items again.
        Ui.waitUntil(() -> data(today) != shown && count(today) == 7, 10000);

        // with page 2 handed out, the kept list joins both pages (12 entries, no type-888 entry)
        today.scrollToPosition(6);
        // Scrolling to position 6 brings the type-888 entry on screen, which loads page 2 in its
        // place: 6 + 6 = 12 entries.
        Ui.waitUntil(() -> count(today) == 12, 10000);
        assertEquals(12, pages("cover_jewel").size());
        // A WebView is taken from the pool and handed back, so the pool holds one when the
        // activity is destroyed.
        WebViewPool.initLoad(main);
        WebView pooled = WebViewPool.getWebView(main);
        WebViewPool.restoreWebView(pooled);

        controller.pause().stop().destroy();
        // the kept pages are gone: the stored page 1 is what remains
        assertEquals(7, pages("cover_jewel").size());
        // After destroy the pool hands out a different WebView than the one returned, so its
        // contents were dropped.
        assertNotSame(pooled, WebViewPool.getWebView(app));
    }

    // ---- helpers ----

    static String titleAt(RecyclerView list, int position) {
        RecyclerView.Adapter adapter = list.getAdapter();
        // A fresh holder is created and bound off-screen, so any position can be read whether it
        // is laid out or not.
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        TextView title = holder.itemView.findViewById(R.id.text_view_title);
        // Null when the item's layout has no title view.
        return title == null ? null : title.getText().toString();
    }

    static List<ListDataModel> data(RecyclerView list) {
        // Assumes the list uses MainRecyclerAdapter.
        return ((MainRecyclerAdapter) list.getAdapter()).getDataList();
    }

    static int firstVisible(RecyclerView list) {
        // Assumes a LinearLayoutManager or a subclass such as GridLayoutManager.
        return ((LinearLayoutManager) list.getLayoutManager()).findFirstVisibleItemPosition();
    }

    /** The list the screens of alias show, as the repository keeps it for the reader. */
    static List<ListDataModel> pages(String alias) {
        final List<List<ListDataModel>> out = new ArrayList<>();
        // Only an answer delivered before getDataByCache returns is seen; a later or missing
        // answer gives null.
        ListDataRepository.getInstance(RuntimeEnvironment.getApplication()).getDataByCache(alias, new ListDataRepository.LoadDatasCallback() {
            @Override
            public void onDatasLoaded(List<ListDataModel> list, boolean isNetData) {
                out.add(list);
            }

            @Override
            public void onDataNotAvailable() {
            }
        });
        // Only the first answer is returned.
        return out.isEmpty() ? null : out.get(0);
    }

    static String get(String path) {
        try {
            // Checked exceptions are wrapped so the method can be called inside polling lambdas.
            return read(new URL(System.getProperty("calvotro.server") + path).openStream());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static String post(String path, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("calvotro.server") + path).openConnection();
        // Turning on output makes HttpURLConnection send a POST with the form as its body.
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.getBytes("UTF-8"));
        }
        // An error status makes getInputStream throw, so a failed post surfaces as an exception.
        return read(c.getInputStream());
    }

    static String read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        // Reads until the stream reports its end with -1; the 8 KiB buffer only sets the chunk
        // size.
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        in.close();
        // The bytes are collected whole first, so multi-byte UTF-8 characters split across chunks
        // still decode correctly.
        return out.toString("UTF-8");
    }
}
