/*
 * Robolectric tests that drive the reader screen (WebViewActivity) and the screens around it
 * against a running server, whose base URL is read from the "calvotro.server" system property.
 * Each screen is opened through a Robolectric controller that is recorded so tearDown can wind it
 * down. Screens started by the app are not launched; their intents are taken from the shadow
 * application and opened by hand. cached() loads an alias's first page from the server and then
 * reads the repository cache, giving the same list the reader pages through. Reader pages are
 * found in the pager by their Integer position tag and their parts by string tags. Tests that
 * decode images first swap Fresco to a Java-only pipeline.
 */
package com.calvotro.jewel;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.calvotro.clover_app.CSVideoView;
import com.calvotro.jewel.config.CommonFieldBase;
import com.calvotro.jewel.data.ListDataRepository;
import com.calvotro.jewel.models.ListDataModel;
import com.calvotro.jewel.net.CloudNetController;
import com.calvotro.jewel.net.NetController;
import com.calvotro.jewel.presenter.CloudPresenter;
import com.calvotro.jewel.presenter.Presenter;
import com.calvotro.jewel.ui.activity.DataListActivity;
import com.calvotro.jewel.ui.activity.ImageListActivity;
import com.calvotro.jewel.ui.activity.MainActivity;
import com.calvotro.jewel.ui.activity.SettingActivity;
import com.calvotro.jewel.ui.activity.SignUpActivity;
import com.calvotro.jewel.ui.activity.WebViewActivity;
import com.calvotro.jewel.ui.utils.SharedPreferencesHelper;
import com.calvotro.jewel.ui.utils.WebViewPool;
import com.calvotro.jewel.ui.views.CustomViewPager;
import com.calvotro.jewel.ui.views.DefaultImageView;
import com.calvotro.jewel.ui.views.ImageJavascriptInterface;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipeline;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.ImageTranscoderType;
import com.facebook.imagepipeline.core.MemoryChunkType;
import com.facebook.imagepipeline.request.ImageRequest;
import com.google.gson.Gson;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The reader: entry pager, URL mode, video, favourite, share, image viewer, offline images. */
@RunWith(RobolectricTestRunner.class)
public class ReaderTest {
    /**
     * Every controller opened by open(), in opening order, including host activities, so tearDown
     * can close each one.
     */
    private final List<ActivityController<?>> started = new ArrayList<>();
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Runs before every test so that each test starts from the process state
        // Ui.resetProcessState sets up for app.
        Ui.resetProcessState(app);
    }

    @After
    public void tearDown() {
        // Each recorded activity is paused, stopped and destroyed in that order.
        for (ActivityController<?> c : started) c.pause().stop().destroy();
    }

    private <A extends Activity> A open(Class<A> cls, Intent intent) {
        // setup() carries the activity through create, start and resume, and visible() attaches
        // its window, so the views exist and can be searched and clicked.
        ActivityController<A> c = Robolectric.buildActivity(cls, intent).setup().visible();
        started.add(c);
        return c.get();
    }

    /** An activity to start screens from, as the app's callers are. */
    private Activity host() {
        // A plain Activity gives the start helpers an activity context; what they start is only
        // recorded by the shadow application, not launched.
        return open(Activity.class, new Intent());
    }

    private Intent nextStarted() {
        // Removes the intent it returns from the queue, so each call yields the next started
        // intent, or null when none is queued; the polling loops below depend on this.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /**
     * Depth-first search that checks the view itself before its children and returns the first
     * match in child order, or null when there is none.
     */
    static <T extends View> T find(View view, Class<T> cls) {
        if (cls.isInstance(view)) return cls.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), cls);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The list screen of alias, once its first page has arrived from the server, laid out. */
    private RecyclerView listOf(String alias) throws Exception {
        View root = open(DataListActivity.class, new Intent(app, DataListActivity.class).putExtra("PARAM_ALIAS", alias))
                .getWindow().getDecorView();
        // Polls for up to 20000 ms until the adapter holds more than 3 rows, so that positions 0
        // to 3, which the tests use, exist.
        Ui.waitUntil(() -> find(root, RecyclerView.class).getAdapter().getItemCount() > 3, 20000);
        RecyclerView rv = find(root, RecyclerView.class);
        // An exact 1080 by 8000 measure and layout bind the first rows' view holders;
        // findViewHolderForAdapterPosition returns null for rows that have not been laid out.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 8000);
        return rv;
    }

    /** The cached list of alias, as the reader reads it; its first page is fetched from the server first. */
    private List<ListDataModel> cached(String alias) throws Exception {
        // Each list passed to the callback is appended here, in the order it arrives.
        List<List<ListDataModel>> got = new ArrayList<>();
        ListDataRepository.LoadDatasCallback cb = new ListDataRepository.LoadDatasCallback() {
            public void onDatasLoaded(List<ListDataModel> list, boolean isNet) { got.add(list); }
            public void onDataNotAvailable() { }
        };
        ListDataRepository.getInstance(app).getDataByPage(alias, 1, true, cb);
        // Waits up to 20 s for the server fetch of page 1 to deliver a list.
        Ui.waitUntil(() -> !got.isEmpty(), 20000);
        // The server's list is dropped so that the cache read lands at index 0; get(0) runs with
        // no wait, so the cache read must call back before it returns.
        got.clear();
        ListDataRepository.getInstance(app).getDataByCache(alias, cb);
        return got.get(0);
    }

    /** The reader opened as the default row tap opens it (WebViewActivity.startContentList(ctx, alias, position)). */
    private Activity reader(String alias, int position) {
        // Only records the reader's intent; the next line opens it.
        WebViewActivity.startContentList(host(), alias, position);
        return open(WebViewActivity.class, nextStarted());
    }

    private static CustomViewPager pager(Activity a) {
        return find(a.getWindow().getDecorView(), CustomViewPager.class);
    }

    private static View page(Activity a, int position) {
        // Pages carry their adapter position as an Integer tag, and findViewWithTag matches by
        // equals; a page that the pager has not built yields null.
        return pager(a).findViewWithTag(position);
    }

    private static String html(Activity a, int position) {
        // Returns the HTML most recently passed to loadDataWithBaseURL on the page's view tagged
        // "web".
        return shadowOf((WebView) page(a, position).findViewWithTag("web")).getLastLoadDataWithBaseURL().data;
    }

    private static ListDataModel model(String title, String content) {
        // Title and content are spliced into the JSON raw, so they must hold no quotes or
        // backslashes; model("B", null) parses {"type":1,"title":"B","content":null}.
        return new Gson().fromJson("{\"type\":1,\"title\":\"" + title + "\",\"content\":" + (content == null ? "null" : "\"" + content + "\"") + "}", ListDataModel.class);
    }

    private static String get(String path) throws Exception {
        try (InputStream in = new URL(System.getProperty("calvotro.server") + path).openStream()) {
            // The \A delimiter makes the whole body a single token; an empty body makes next()
            // throw.
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
    }

    /** Fresco's native code can't load on the JVM: decoding runs with it off (see shared/NOTES.md). */
    private void javaOnlyFresco() {
        // The running pipeline is shut down first so that initialize installs the new
        // configuration in its place.
        Fresco.shutDown();
        Fresco.initialize(app, ImagePipelineConfig.newBuilder(app).setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY)
                .setImageTranscoderType(ImageTranscoderType.JAVA_TRANSCODER).experiment().setNativeCodeDisabled(true).build(), null, false);
    }

    private void signUp() throws Exception {
        // nanoTime gives each sign-up a fresh name, so repeated runs against the same server do
        // not collide.
        String name = "u" + System.nanoTime();
        CloudNetController.getInstance(app).signUpWithName(name, "secret12", name + "@mail.example");
        // Sign-up completes asynchronously; this polls up to 20 s until the presenter reports a
        // signed-in user.
        Ui.waitUntil(() -> CloudPresenter.isUserSigned(app), 20000);
    }

    /** A row's tap opens its entry page with the entry's title and text, at the text zoom set in settings. */
    @Test
    public void rowTapOpensEntryPage() throws Exception {
        // Text size level 4 is the setting under which the text zoom of 130 is expected below.
        SharedPreferencesHelper.setNewsTextSize(app, 4);
        RecyclerView rows = listOf("news_jewel");
        // The tap on row 2 only records the reader's intent, which is opened after the cached list
        // has been read.
        rows.findViewHolderForAdapterPosition(2).itemView.performClick();
        List<ListDataModel> list = cached("news_jewel");
        ListDataModel entry = list.get(2);

        Activity reader = open(WebViewActivity.class, nextStarted());
        assertEquals(2, pager(reader).getCurrentItem());
        String html = html(reader, 2);
        assertTrue(html, html.contains("<h1 class=\"entry-title\">" + entry.getTitle() + "</h1>"));
        assertTrue(html.contains(entry.getContent()));
        // The page HTML must include the touch-slop script hook along with the entry.
        assertTrue(html.contains("window.initTouchSlop"));
        assertEquals(130, ((WebView) page(reader, 2).findViewWithTag("web")).getSettings().getTextZoom());
        // The neighbouring page 3 is built as well, with its own entry's text.
        assertTrue(html(reader, 3).contains(list.get(3).getContent()));
    }

    /** Items without content are dropped around the selection, even when the selected one has none itself. */
    @Test
    public void pagerDropsItemsWithoutContent() {
        // Index 2 (C) is selected and has no content; B and D, which have none, sit on either side
        // of it.
        List<ListDataModel> list = Arrays.asList(model("A", "<p>a</p>"), model("B", null), model("C", null), model("D", null), model("E", "<p>e</p>"));
        WebViewActivity.startContentList(host(), list, "LOCAL_ALIAS_SEARCH", 2);
        Activity reader = open(WebViewActivity.class, nextStarted());
        ViewPager pager = pager(reader);
        // Trace: A is kept as page 0, B is dropped, the selected C is kept as page 1, D is
        // dropped, E becomes page 2, so there are 3 pages and page 1 is current.
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
        assertTrue(html(reader, 0).contains("<p>a</p>"));
        assertTrue(html(reader, 2).contains("<p>e</p>"));
    }

    /** Pages swiped out of reach give their web view back to the pool, and the next page takes it. */
    @Test
    public void swipedAwayPagesGiveBackTheirWebView() throws Exception {
        // The pool is emptied so that any web view reused below can only come from this reader's
        // own pages.
        WebViewPool.clearPool();
        List<ListDataModel> list = cached("news_jewel");
        Activity reader = reader("news_jewel", 0);
        List<View> first = Arrays.asList(page(reader, 0).findViewWithTag("web"), page(reader, 1).findViewWithTag("web"));
        List<View> later = new ArrayList<>();
        for (int i = 2; i < list.size(); i++) {
            // Jumps without animation; idling the main looper lets the pager destroy out-of-range
            // pages and build the new ones.
            pager(reader).setCurrentItem(i, false);
            shadowOf(Looper.getMainLooper()).idle();
            later.add(page(reader, i).findViewWithTag("web"));
        }
        // After the jump to the last item, page 0 is no longer in the pager.
        assertNull(page(reader, 0).findViewWithTag("web"));
        // Keeps only the later web views that are the same objects as the first two pages' views;
        // a non-empty result proves reuse. This needs the cached list to have more than 2 entries.
        later.retainAll(first);
        assertFalse(later.isEmpty());
    }

    /** URL mode, from the settings' privacy row: the page's URL is loaded and its title goes to the toolbar. */
    @Test
    public void urlModeShowsPageWithTitle() throws Exception {
        Activity settings = open(SettingActivity.class, new Intent(app, SettingActivity.class).putExtra("PARAM_SETTING_TYPE", 0));
        ListView rows = find(settings.getWindow().getDecorView(), ListView.class);
        // Row 4 is built with no convertView and clicked directly; the row's click starts the
        // page.
        rows.getAdapter().getView(4, null, rows).performClick();
        Activity page = open(WebViewActivity.class, nextStarted());
        WebView web = find(page.getWindow().getDecorView(), WebView.class);
        String url = shadowOf(web).getLastLoadedUrl();
        assertTrue(url, url.startsWith(System.getProperty("calvotro.server")));
        // Fetches the same page and pulls the text of its first <title>, matching across lines;
        // without a title, replaceAll would return the whole body.
        String title = get(url.substring(System.getProperty("calvotro.server").length())).replaceAll("(?s).*<title>(.*?)</title>.*", "$1");
        // The shadow WebView reports no title, so the chrome client is given it by hand as a real
        // WebView would.
        shadowOf(web).getWebChromeClient().onReceivedTitle(web, title);
        TextView titleView = find(page.findViewById(R.id.webview_title_view), TextView.class);
        assertEquals("Privacy", titleView.getText().toString());

        // A banner entry without a link is rendered in place, with no title view for its page's title.
        WebViewActivity.startContent(host(), model("Single", "<p>s</p>"), "magazine_jewel");
        WebView single = find(open(WebViewActivity.class, nextStarted()).getWindow().getDecorView(), WebView.class);
        assertTrue(shadowOf(single).getLastLoadDataWithBaseURL().data.contains("<p>s</p>"));
        // No assertion follows: the chrome client must accept a title for a page that has no title
        // view without failing.
        shadowOf(single).getWebChromeClient().onReceivedTitle(single, "Single");
    }

    /** Video: the cover shows, a tap plays the entry's video, full screen hides the bar and close brings it back, a swipe stops it. */
    @Test
    public void videoPlaysAndSwipeStopsIt() throws Exception {
        ListDataModel entry = cached("video_jewel").get(0);
        AppCompatActivity reader = (AppCompatActivity) reader("video_jewel", 0);
        View cover = page(reader, 0).findViewWithTag("cover");
        CSVideoView player = (CSVideoView) page(reader, 0).findViewWithTag("video");
        assertEquals(View.VISIBLE, cover.getVisibility());
        assertEquals(View.GONE, player.getVisibility());

        cover.performClick();
        VideoView video = find(player, VideoView.class);
        assertEquals(View.VISIBLE, player.getVisibility());
        // The tap must set the video view's URI to the entry's video link.
        assertEquals(entry.getLink_video(), shadowOf(video).getVideoURIString());
        // The shadow VideoView opens no player, after which VideoView anchors its controller: done here as it would.
        MediaController controller = ReflectionHelpers.getField(video, "mMediaController");
        controller.setAnchorView(video);
        // The full-screen button is taken to be the controller's last child.
        View fullScreen = controller.getChildAt(controller.getChildCount() - 1);
        fullScreen.performClick();
        assertFalse(reader.getSupportActionBar().isShowing());
        fullScreen.performClick();
        assertTrue(reader.getSupportActionBar().isShowing());

        ViewPager pager = pager(reader);
        // A down at x=100 followed 20 ms later by a move to x=200 is a 100 px horizontal drag; no
        // up event is needed for the video to stop.
        long t = SystemClock.uptimeMillis();
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 200, 100, 0));
        // Stopping removes the VideoView from the player and shows the cover again.
        assertNull(find(player, VideoView.class));
        assertEquals(View.VISIBLE, cover.getVisibility());
    }

    /** Favourite from the page's footer: the server's count and the liked icon show on the page. */
    @Test
    public void likeShowsServerCount() throws Exception {
        // A signed-in user is required for the favourite to reach the server.
        signUp();
        ListDataModel entry = cached("news_jewel").get(1);
        Activity reader = reader("news_jewel", 1);
        View footer = page(reader, 1).findViewWithTag("footer");
        footer.findViewById(R.id.fav_layout).performClick();
        // The token that the server stores in a user's favs for this entry.
        String token = CommonFieldBase.getCloudToken(entry.getType(), entry.getCloud_guid());
        TextView count = footer.findViewById(R.id.fav_number_text_view);
        ImageView icon = footer.findViewById(R.id.fav_image_view);
        // The icon switches to the liked drawable once the server has answered; this waits up to
        // 20 s for that.
        Ui.waitUntil(() -> shadowOf(icon.getDrawable()).getCreatedFromResId() == R.drawable.ic_new_jewel_like_2, 20000);

        JSONArray users = new JSONObject(get("/_admin/state")).getJSONArray("users");
        int likes = 0;
        // Matching the quoted token stops a longer token that merely contains this one from
        // counting as a like.
        for (int i = 0; i < users.length(); i++) if (users.getJSONObject(i).getJSONArray("favs").toString().contains("\"" + token + "\"")) likes++;
        assertTrue(likes > 0);
        assertEquals(String.valueOf(likes), count.getText().toString());
    }

    /** Signed out, a row's like button asks to sign in and sends nothing. */
    @Test
    public void signedOutLikeOpensSignIn() throws Exception {
        RecyclerView rows = listOf("news_jewel");
        // Row 1's favourite button is clicked while no user is signed in.
        rows.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.favorite_container).performClick();
        Intent next = nextStarted();
        assertEquals(SignUpActivity.class.getName(), next.getComponent().getClassName());
        // The sign-in screen must be started with init type 2.
        assertEquals(2, next.getIntExtra("PARAM_INIT_TYPE", 0));
    }

    /** Share from the footer: a share sheet with the entry's title, text, link and cover image. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void shareEntryWithCover() throws Exception {
        javaOnlyFresco();
        ListDataModel entry = cached("news_jewel").get(0);
        Activity reader = reader("news_jewel", 0);
        page(reader, 0).findViewWithTag("footer").findViewById(R.id.share_btn_layout).performClick();
        Intent[] chooser = new Intent[1];
        // The share sheet is started only after its work completes, so this polls up to 20 s; the
        // array lets the lambda hand the intent out.
        Ui.waitUntil(() -> (chooser[0] = nextStarted()) != null, 20000);
        // The chooser intent wraps the SEND intent in EXTRA_INTENT.
        Intent send = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(entry.getTitle(), send.getStringExtra(Intent.EXTRA_SUBJECT));
        // The text joins title, " - ", summary, a newline and the share link.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(entry.getTitle() + " - " + entry.getSummary() + "\n" + entry.getLink_share()));
        assertNotNull(send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    /** A long press in the image viewer shares the entry of the page shown (not the first) with that image. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void imageViewerSharesShownEntry() throws Exception {
        javaOnlyFresco();
        ListDataModel entry = cached("news_jewel").get(2);
        Activity reader = reader("news_jewel", 2);
        WebView web = (WebView) page(reader, 2).findViewWithTag("web");
        ((ImageJavascriptInterface) shadowOf(web).getJavascriptInterface("imagelistener")).openImage(entry.getCover());
        // peek leaves the intent queued, so nextStarted below still receives it.
        Ui.waitUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null, 5000);
        Activity viewer = open(ImageListActivity.class, nextStarted());
        find(viewer.getWindow().getDecorView(), DefaultImageView.class).performLongClick();
        Intent[] chooser = new Intent[1];
        Ui.waitUntil(() -> (chooser[0] = nextStarted()) != null, 20000);
        Intent send = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(entry.getTitle(), send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertNotNull(send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    /** Image viewer: the page lists its images into "imagelistener"; a tap on one opens the image pager at it. */
    @Test
    public void imageTapOpensImagePager() throws Exception {
        // Only fills the cache that the reader reads; the returned list is not needed.
        cached("news_jewel");
        Activity reader = reader("news_jewel", 0);
        WebView web = (WebView) page(reader, 0).findViewWithTag("web");
        ImageJavascriptInterface images = (ImageJavascriptInterface) shadowOf(web).getJavascriptInterface("imagelistener");
        String a = System.getProperty("calvotro.server") + "/media/img/a-800x600.png";
        String b = System.getProperty("calvotro.server") + "/media/img/b-800x600.png";
        // The list is cleared, a and b are added in that order, and b is opened, so the viewer
        // holds 2 images and shows index 1.
        images.clearImages();
        images.addImage(a);
        images.addImage(b);
        images.openImage(b);
        Ui.waitUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null, 5000);
        Intent next = nextStarted();
        assertEquals(ImageListActivity.class.getName(), next.getComponent().getClassName());
        Activity viewer = open(ImageListActivity.class, next);
        ViewPager imagePager = find(viewer.getWindow().getDecorView(), ViewPager.class);
        assertEquals(2, imagePager.getAdapter().getCount());
        assertEquals(1, imagePager.getCurrentItem());
    }

    /** Offline images from the More tab: a tap fetches only the cached lists' images that the disk cache lacks, a second tap cancels, "Delete" clears. */
    @Test
    public void offlineImagesFetchWhatCacheLacks() throws Exception {
        javaOnlyFresco();
        // Fills the repository cache for each alias whose images count as offline images.
        for (String alias : new String[]{"cover_jewel", "video_jewel", "brands_jewel", "wiki_jewel", "magazine_jewel"}) cached(alias);
        List<String> urls = new ArrayList<>(Presenter.getAllImageUrl(app));
        // Removes every null entry; the copy into an ArrayList makes the list mutable.
        urls.removeAll(Collections.singleton(null));
        ImagePipeline images = Fresco.getImagePipeline();
        // The first two images are put in the disk cache beforehand, so the offline run has to
        // skip them; this needs at least two URLs.
        for (String u : urls.subList(0, 2)) images.prefetchToDiskCache(ImageRequest.fromUri(u), null);
        // Waits until exactly the two prefetched images are on disk.
        Ui.waitUntil(() -> missing(urls) == urls.size() - 2, 20000);

        Activity main = open(MainActivity.class, new Intent(app, MainActivity.class));
        ((ViewPager) main.findViewById(R.id.viewPager)).setCurrentItem(4, false);
        Ui.waitUntil(() -> main.findViewById(R.id.tv_offline_docs) != null, 5000);
        main.findViewById(R.id.tv_offline_docs).performClick();
        // The tap on the More tab's row opens a popup; its content holds the start button and the
        // status text.
        View menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        TextView start = menu.findViewById(R.id.tv_offline_docs);
        TextView status = menu.findViewById(R.id.tv_title);
        List<String> shown = new ArrayList<>();
        // Every status text is recorded in order, so progress messages that are soon overwritten
        // can still be checked.
        status.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence t, int a, int b, int c) { }
            public void onTextChanged(CharSequence t, int a, int b, int c) { }
            public void afterTextChanged(Editable t) { shown.add(t.toString()); }
        });
        // Cancel: the fetches are held back until the second tap, after which at most the one under way finishes.
        images.pause();
        start.performClick();
        Thread.sleep(500);
        start.performClick();
        images.resume();
        // After resume, the sleep gives any fetch already under way time to finish, and idling the
        // looper applies the posted UI updates.
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();
        // Besides the two prefetched images, at most one more may have been stored, so at least
        // size minus 3 are still missing.
        assertTrue(missing(urls) >= urls.size() - 3);
        assertFalse(shown.contains(app.getString(R.string.offline_cached_done)));
        assertEquals(app.getString(R.string.start_offline), start.getText().toString());

        // The number of images the second run has to fetch; the progress text counts against this
        // number, not against all URLs.
        int lacking = missing(urls);
        start.performClick();
        Ui.waitUntil(() -> shown.contains(app.getString(R.string.offline_cached_done)), 30000);
        assertEquals(0, missing(urls));
        // The first progress message must read "1/" followed by the lacking count, showing that
        // images already on disk are skipped.
        assertTrue(shown.toString(), shown.contains(app.getString(R.string.offline_cached_loading) + "1/" + lacking));

        // The cancel row asks for confirmation; its positive button deletes the offline images.
        menu.findViewById(R.id.tv_cancel).performClick();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Clearing leaves every URL missing from the disk cache.
        Ui.waitUntil(() -> missing(urls) == urls.size(), 5000);
    }

    private static int missing(List<String> urls) {
        int n = 0;
        // Checks the disk cache synchronously for each URL and counts those that are not stored.
        for (String u : urls) if (!Fresco.getImagePipeline().isInDiskCacheSync(Uri.parse(u))) n++;
        return n;
    }
}
