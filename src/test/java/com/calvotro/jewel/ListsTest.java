/*
 * Checks the home tabs' list screens and the list code they share, under Robolectric with data
 * from the replacement server. Screen tests either launch MainActivity through HomeTest.launch and
 * select a tab, or start DataListActivity with an alias. They then poll with Ui.waitUntil or
 * frames until the network data is shown, and read started screens from Robolectric's record of
 * started intents. Pure tests feed hand-written JSON models to Presenter's focus-group merge and
 * wiki sort and check the resulting order. TextCanvas records drawn text so the sticky letter
 * header can be checked without reading pixels.
 */
package com.calvotro.jewel;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.calvotro.jewel.data.ListDataRepository;
import com.calvotro.jewel.models.ListDataModel;
import com.calvotro.jewel.models.RealmListData;
import com.calvotro.jewel.net.NetController;
import com.calvotro.jewel.presenter.Presenter;
import com.calvotro.jewel.ui.activity.CategoryActivity;
import com.calvotro.jewel.ui.activity.DataListActivity;
import com.calvotro.jewel.ui.activity.MainActivity;
import com.calvotro.jewel.ui.activity.SearchActivity;
import com.calvotro.jewel.ui.activity.WebViewActivity;
import com.calvotro.jewel.ui.adapter.MainRecyclerAdapter;
import com.calvotro.jewel.ui.fragment.FeatureFragment;
import com.calvotro.jewel.ui.fragment.TodayFragment;
import com.calvotro.jewel.ui.fragment.WikiFragment;
import com.calvotro.jewel.ui.views.BannerLayout;
import com.calvotro.jewel.ui.views.CustomPagerSnapHelper;
import com.calvotro.jewel.ui.views.PtrCustomFrameLayout;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import static com.calvotro.jewel.HomeTest.count;
import static com.calvotro.jewel.HomeTest.data;
import static com.calvotro.jewel.HomeTest.fragment;
import static com.calvotro.jewel.HomeTest.list;
import static com.calvotro.jewel.HomeTest.titleAt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The tabs' lists (Today, Magazine, Brands, Video) and the list machinery they share. */
@RunWith(RobolectricTestRunner.class)
public class ListsTest {
    private Application app;
    /**
     * Wildcard because tests keep either a MainActivity or a DataListActivity controller here for
     * tearDown.
     */
    private ActivityController<? extends Activity> controller;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Ui.resetProcessState(app);
    }

    @After
    public void tearDown() {
        if (controller != null && !controller.get().isDestroyed()) controller.pause().stop().destroy();
    }

    private MainActivity home(int tab) {
        ActivityController<MainActivity> c = HomeTest.launch(app);
        // Stored at once so tearDown destroys the activity even if a later step fails.
        controller = c;
        ((TabLayout) c.get().findViewById(R.id.tab)).getTabAt(tab).select();
        // Idling the main looper lets the work queued by the tab selection, such as the page
        // switch, run before the activity is returned.
        shadowOf(Looper.getMainLooper()).idle();
        return c.get();
    }

    private static Intent started(Activity from, Class<?> screen) {
        // getNextStartedActivity removes the intent it returns, so successive calls see successive
        // starts in order.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /**
     * As Ui.waitUntil, with the clock going on 16 ms a step: the pull-to-refresh header moves in
     * steps that post themselves until their time is over, so the looper is never idle meanwhile.
     */
    private static void frames(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // The clock moves 16 ms per pass so the header's timed steps come due. At most 200
            // tasks run per pass, so a task that keeps re-posting itself cannot stall the loop.
            // The short real sleep lets network threads deliver.
            ShadowSystemClock.advanceBy(Duration.ofMillis(16));
            for (int i = 0; i < 200 && !looper.isIdle(); i++) looper.runOneTask();
            Thread.sleep(5);
        }
    }

    private static ViewPager bannerPages(RecyclerView list) {
        // The banner lives in the item at position 0, which must be laid out; its ViewPager is its
        // first child.
        BannerLayout banner = list.getLayoutManager().findViewByPosition(0).findViewById(R.id.banner_container);
        return (ViewPager) banner.getChildAt(0);
    }

    private static List<ListDataModel> models(String json) {
        // The TypeToken keeps the generic list type; Gson reads leniently here, so the unquoted
        // keys and single quotes below parse.
        return new Gson().fromJson(json, new TypeToken<List<ListDataModel>>() {}.getType());
    }

    @Test
    public void todayBackReturnsToStartOrReloadsAndModeSwitchesToGrid() throws Exception {
        MainActivity main = home(0);
        Fragment today = fragment(main, TodayFragment.class);
        RecyclerView list = list(today);
        Ui.waitUntil(() -> count(list) == 7, 10000);
        View back = today.getView().findViewById(R.id.btn_left);
        View mode = today.getView().findViewById(R.id.btn_right);
        // In the default style the list pages one item at a time through CustomPagerSnapHelper.
        assertTrue(list.getOnFlingListener() instanceof CustomPagerSnapHelper);

        list.scrollToPosition(3);
        // canScrollHorizontally(-1) is true while the list is away from its start.
        Ui.waitUntil(() -> list.canScrollHorizontally(-1), 5000);
        // Away from the start, back returns the list to its first item.
        back.performClick();
        Ui.waitUntil(() -> !list.canScrollHorizontally(-1), 5000);
        // at the start, back reloads page 1 from the network
        List<ListDataModel> shown = data(list);
        back.performClick();
        // Reference comparison: a new list object with 7 items shows the reload happened.
        Ui.waitUntil(() -> data(list) != shown && count(list) == 7, 10000);

        MainRecyclerAdapter adapter = (MainRecyclerAdapter) list.getAdapter();
        // The mode button switches to the mini style on a grid and hides back. A second tap
        // restores the horizontal paging list and shows back again.
        mode.performClick();
        assertTrue(adapter.isMiniStyle());
        assertTrue(list.getLayoutManager() instanceof GridLayoutManager);
        assertEquals(View.INVISIBLE, back.getVisibility());
        mode.performClick();
        assertFalse(adapter.isMiniStyle());
        assertFalse(list.getLayoutManager() instanceof GridLayoutManager);
        assertEquals(LinearLayoutManager.HORIZONTAL, ((LinearLayoutManager) list.getLayoutManager()).getOrientation());
        assertTrue(list.getOnFlingListener() instanceof CustomPagerSnapHelper);
        assertEquals(View.VISIBLE, back.getVisibility());
    }

    @Test
    public void magazineShowsFocusGroupInATurningBannerAndToolbarOpensCategoryAndSearch() throws Exception {
        MainActivity main = home(1);
        Fragment magazine = fragment(main, FeatureFragment.class);
        RecyclerView list = list(magazine);
        // Waits until data is set and rows are laid out, since the banner check needs the first
        // row.
        Ui.waitUntil(() -> data(list) != null && list.getChildCount() > 0, 10000);
        // page 1 starts with three pinned focus entries of group 1: the first heads the group
        ListDataModel head = data(list).get(0);
        assertEquals(5001, head.getGuid());
        assertEquals(Arrays.asList(5002, 5003), guids(head.getFocus_group()));
        // Group members are moved into the head's focus group, so 5002 no longer appears as a row
        // of its own.
        assertFalse(guids(data(list)).contains(5002));

        // the banner shows the group's three covers and turns to the next every 4 s (a rebind,
        // e.g. when the favourite counts arrive, starts it again from the first)
        assertEquals(3, bannerPages(list).getAdapter().getCount());
        // Up to 40 rounds, each moving the looper on by 500 ms, give 20 s of looper time. The loop
        // stops as soon as the banner leaves its first page, so a restart caused by a rebind only
        // delays it.
        for (int i = 0; i < 40 && bannerPages(list).getCurrentItem() == 0; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
        assertEquals(1, bannerPages(list).getCurrentItem());

        // The left toolbar button opens the category screen, the right one the search screen.
        magazine.getView().findViewById(R.id.btn_left).performClick();
        started(main, CategoryActivity.class);
        magazine.getView().findViewById(R.id.btn_right).performClick();
        started(main, SearchActivity.class);
    }

    @Test
    public void brandsAreSortedWithLetterHeadersAndTheHeaderOpensTheWiki() throws Exception {
        MainActivity main = home(2);
        Fragment brands = fragment(main, WikiFragment.class);
        RecyclerView list = list(brands);
        RecyclerView preview = brands.getView().findViewById(R.id.list_preview);
        // Both the main list, past its header row, and the preview list must be filled.
        Ui.waitUntil(() -> count(list) > 1 && count(preview) > 0, 10000);
        // the list header previews the first 8 wiki focus entries
        assertEquals(8, count(preview));
        // after the header: a letter row, then the brands of that letter, padded to full rows
        List<String> titles = new ArrayList<>();
        // Position 0 is the header, so titles are read from positions 1 through 9.
        for (int i = 1; i < 10; i++) titles.add(titleAt(list, i));
        assertEquals(Arrays.asList("A", "Aurelle Atelier", "", "B", "Bramble & Vine", "", "C", "Celestine House", ""), titles);
        // with the C row scrolled away, its letter is drawn on top, over the section's rows
        ((LinearLayoutManager) list.getLayoutManager()).scrollToPositionWithOffset(8, 0);
        Ui.waitUntil(() -> list.getChildAdapterPosition(list.getChildAt(0)) == 8, 5000);
        TextCanvas canvas = new TextCanvas();
        list.draw(canvas);
        // The sticky letter is drawn over the rows, after them, so it is the last text the canvas
        // records.
        assertEquals("C", canvas.texts.get(canvas.texts.size() - 1));
        ((LinearLayoutManager) list.getLayoutManager()).scrollToPositionWithOffset(0, 0);
        // Back to the top so the header row at position 0 is laid out and can be clicked.
        Ui.waitUntil(() -> list.getLayoutManager().findViewByPosition(0) != null, 5000);

        list.getLayoutManager().findViewByPosition(0).performClick();
        Intent intent = started(main, DataListActivity.class);
        // The header opens the list screen for the wiki alias.
        assertEquals("wiki_jewel", intent.getStringExtra("PARAM_ALIAS"));
        brands.getView().findViewById(R.id.btn_left).performClick();
        started(main, CategoryActivity.class);
    }

    @Test
    public void videoTabShowsTheVideoList() throws Exception {
        MainActivity main = home(3);
        Fragment video = null;
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            // The video fragment is found by its alias argument; if several match, the last one
            // wins.
            if (f.getArguments() != null && "video_jewel".equals(f.getArguments().getString("ARG_PARAM_ALIAS"))) video = f;
        }
        RecyclerView list = list(video);
        Ui.waitUntil(() -> data(list) != null, 10000);
        assertEquals(2001, data(list).get(0).getGuid());
        TextView title = video.getView().findViewById(R.id.center_container).findViewById(R.id.toolbar_text_title);
        assertEquals("VIDEOS", title.getText().toString());
    }

    @Test
    public void listShowsCacheFirstThenNetworkPagesOnAndRefreshesAndOpensTheReader() throws Exception {
        // A cached page 1 for wiki_jewel is stored before the screen opens.
        RealmListData.save(new RealmListData("wiki_jewel", 1, "[{\"guid\":1,\"type\":7,\"title\":\"Kept\"}]"));
        // as DataListActivity.start builds it (the Brands header starts it so)
        Intent intent = new Intent(app, DataListActivity.class).putExtra("PARAM_ALIAS", "wiki_jewel");
        // Only created and started, not resumed, so the cached copy can be checked before the
        // network load.
        ActivityController<DataListActivity> c = Robolectric.buildActivity(DataListActivity.class, intent).create().start();
        controller = c;
        RecyclerView list = (RecyclerView) c.get().findViewById(R.id.list);
        // the stored copy is shown at once, before the network answers
        assertEquals("Kept", data(list).get(0).getTitle());
        c.resume().visible();
        // The network page 1 replaces the cached one; its first title is Carat.
        Ui.waitUntil(() -> "Carat".equals(data(list).get(0).getTitle()), 10000);
        // with its end, the type-888 entry, on screen, page 2 (the entry's cloud_guid) is loaded in its place
        list.scrollToPosition(count(list) - 1);
        // Page 2 replaces the type-888 entry, bringing the list to 10 entries, none of type 888.
        Ui.waitUntil(() -> count(list) == 10, 10000);
        assertTrue(data(list).stream().noneMatch(m -> m.getType() == 888));

        List<ListDataModel> shown = data(list);
        PtrCustomFrameLayout ptr = (PtrCustomFrameLayout) c.get().findViewById(R.id.store_house_ptr_frame);
        // autoRefresh(true) starts a pull-to-refresh at once.
        ptr.autoRefresh(true);
        assertTrue(ptr.isRefreshing());
        // frames moves the clock so the header animation can finish. Done means new data, refresh
        // over and content back at the top.
        frames(() -> data(list) != shown && !ptr.isRefreshing() && ptr.getContentView().getTop() == 0, 10000);
        assertEquals("Carat", data(list).get(0).getTitle());

        // a row's tap opens the reader on that entry of the list
        list.getLayoutManager().findViewByPosition(2).performClick();
        Intent reader = started(c.get(), WebViewActivity.class);
        assertEquals("wiki_jewel", reader.getStringExtra("PARAM_ALIAS"));
        // The page extra carries the tapped position, 2.
        assertEquals(2, reader.getIntExtra("PARAM_PAGE", -1));
    }

    @Test
    public void aFailedLoadEndsInOnDataNotAvailable() throws Exception {
        final List<String> answers = new ArrayList<>();
        ListDataRepository.LoadDatasCallback callback = new ListDataRepository.LoadDatasCallback() {
            @Override
            public void onDatasLoaded(List<ListDataModel> list, boolean isNetData) {
                answers.add("loaded");
            }

            @Override
            public void onDataNotAvailable() {
                answers.add("none");
            }
        };
        ListDataRepository repository = ListDataRepository.getInstance(app);
        // nothing stored yet
        repository.getDataByPage("no_such_jewel", 1, false, callback);
        assertEquals(Arrays.asList("none"), answers);
        // the server does not know the list
        repository.getDataByPage("no_such_jewel", 1, true, callback);
        // The network answer comes later, hence the wait; an unknown list also ends in
        // onDataNotAvailable.
        Ui.waitUntil(() -> answers.size() == 2, 10000);
        assertEquals(Arrays.asList("none", "none"), answers);

        // On the list screen, a pull-to-refresh that gets nothing ends.
        Intent intent = new Intent(app, DataListActivity.class).putExtra("PARAM_ALIAS", "no_such_jewel");
        ActivityController<DataListActivity> c = Robolectric.buildActivity(DataListActivity.class, intent).setup().visible();
        controller = c;
        PtrCustomFrameLayout ptr = (PtrCustomFrameLayout) c.get().findViewById(R.id.store_house_ptr_frame);
        ptr.autoRefresh(true);
        assertTrue(ptr.isRefreshing());
        // The refresh must end even though no data arrives.
        frames(() -> !ptr.isRefreshing(), 10000);
    }

    @Test
    public void focusItemsJoinTheGroupOfTheHeadBeforeThem() {
        List<ListDataModel> list = models("[" +
                "{guid:1,is_focus:1,ui_sets:{is_focus_pin:1,focus_pin_group:1}}," +
                "{guid:2,is_focus:0}," +
                "{guid:3,is_focus:1,ui_sets:{is_focus_pin:1,focus_pin_group:1}}," +
                // same group number but not pinned: ends the group, and is no head itself
                "{guid:4,is_focus:1,ui_sets:{is_focus_pin:0,focus_pin_group:1}}," +
                "{guid:5,is_focus:1,ui_sets:{is_focus_pin:1,focus_pin_group:2}}," +
                "{guid:6,is_focus:1,ui_sets:{is_focus_pin:1,focus_pin_group:2}}," +
                "{guid:7,is_focus:1,ui_sets:{is_focus_pin:1,focus_pin_group:3}}]");
        // Worked: 1 heads group 1; 2 is no focus entry and stays; 3 is pinned in group 1 and joins
        // 1's group. 4 is unpinned, so it stays as a row with no group; 5 heads group 2 and takes
        // 6. 7 heads group 3 with no members, so its group stays null. Rows left: 1, 2, 4, 5, 7.
        Presenter.mergeFocusData(app, list);
        assertEquals(Arrays.asList(1, 2, 4, 5, 7), guids(list));
        assertEquals(Arrays.asList(3), guids(list.get(0).getFocus_group()));
        assertNull(list.get(2).getFocus_group());
        assertEquals(Arrays.asList(6), guids(list.get(3).getFocus_group()));
        assertNull(list.get(4).getFocus_group());
    }

    @Test
    public void wikiDataIsSortedAToZWithALetterRowBeforeEachLetter() {
        List<ListDataModel> list = models("[{title:'Karat'},{title:'Carat'},{type:888,cloud_guid:2,title:'K\u2026'}," +
                "{title:'Bezel'},{title:'Cabochon'}]");
        // Worked: titles sort to B, C, K, and a pinned letter row goes before the first title of
        // each letter; the type-888 entry ends the list regardless of its title.
        Presenter.sortWikiData(app, list);
        List<String> titles = new ArrayList<>();
        // Letter rows are pinned; a # prefix marks them in the compared list.
        for (ListDataModel m : list) titles.add((m.isPinned() ? "#" : "") + m.getTitle());
        assertEquals(Arrays.asList("#B", "Bezel", "#C", "Cabochon", "Carat", "#K", "Karat", "K\u2026"), titles);
        assertEquals(888, list.get(list.size() - 1).getType());
    }

    /** Records the texts drawn on it, in order. */
    static class TextCanvas extends Canvas {
        /**
         * Collected in drawing order, so the last entry was drawn on top.
         */
        final List<String> texts = new ArrayList<>();

        TextCanvas() {
            // A real bitmap backs the canvas so drawing calls into it are valid. The text
            // overrides do not call super, so text is recorded but never painted.
            super(Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888));
        }

        @Override
        public void drawText(char[] text, int index, int count, float x, float y, Paint paint) {
            texts.add(new String(text, index, count));
        }

        @Override
        public void drawText(String text, float x, float y, Paint paint) {
            texts.add(text);
        }

        @Override
        public void drawText(String text, int start, int end, float x, float y, Paint paint) {
            texts.add(text.substring(start, end));
        }

        @Override
        public void drawText(CharSequence text, int start, int end, float x, float y, Paint paint) {
            texts.add(text.subSequence(start, end).toString());
        }

        @Override
        public void drawTextRun(CharSequence text, int start, int end, int cs, int ce, float x, float y, boolean rtl, Paint paint) {
            // Records only the run from start to end, not the wider context range.
            texts.add(text.subSequence(start, end).toString());
        }
    }

    private static List<Integer> guids(List<ListDataModel> list) {
        // GUIDs in list order, for comparing orders and group members.
        List<Integer> out = new ArrayList<>();
        for (ListDataModel m : list) out.add(m.getGuid());
        return out;
    }
}
