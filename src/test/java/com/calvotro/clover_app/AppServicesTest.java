/*
 * Exercises the app's server-backed features against a server whose base URL comes from the
 * calvotro.server system property. The features covered are the update check, intro and splash,
 * privacy notice, honored apps, recommendation overlay, sharing and the server's own pages.
 * Activities start through Robolectric controllers kept in opened, which tearDown destroys. admin
 * posts JSON to the server's admin endpoint to change what it answers, and tearDown sets the
 * version answer back to code 6. Ui.waitUntil polls until background work lands, while settle
 * waits a fixed time where a test checks that nothing arrives.
 */
package com.calvotro.clover_app;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.calvotro.clover_app.helpers.CSAppSharedPreferencesHelper;
import com.calvotro.clover_app.models.MessageHonored;
import com.calvotro.jewel.Ui;
import com.calvotro.jewel.net.NetController;
import com.calvotro.jewel.ui.activity.MainActivity;
import com.calvotro.jewel.ui.activity.SettingActivity;
import com.calvotro.jewel.ui.activity.WebViewActivity;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.ImageTranscoderType;
import com.facebook.imagepipeline.core.MemoryChunkType;
import com.google.android.material.tabs.TabLayout;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Update check, intro/splash, privacy notice, honored apps, share and the app pages, against the replacement server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppServicesTest {
    /**
     * Read once when the class loads. Every URL built here starts with it.
     */
    private static final String SERVER = System.getProperty("calvotro.server");
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Each controller a test starts is recorded, so tearDown can pause, stop and destroy it.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();
    /**
     * Filled by onHonored, but only while the test has registered itself on the EventBus.
     */
    private final List<MessageHonored> honored = new ArrayList<>();

    @Before
    public void setUp() {
        Ui.resetProcessState(app);
        // NetController is reached through getInstance. Its introController field is cleared by
        // reflection so a test starts without one left from an earlier test.
        ReflectionHelpers.setField(NetController.getInstance(app), "introController", null);
    }

    @After
    public void tearDown() throws Exception {
        for (ActivityController<?> c : opened) c.pause().stop().destroy();
        // Only some tests register, and a test may fail before it does, so the check avoids
        // unregistering an object that was never registered.
        if (EventBus.getDefault().isRegistered(this)) EventBus.getDefault().unregister(this);
        // Version code 6 equals the app's own version, as the privacy URL's app_ver=6 shows. The
        // equal-version test depends on this answer.
        admin("{\"version\":{\"version_code\":6,\"version_name\":\"1.0.6\",\"title\":\"Version 1.0.6\",\"update_log\":\"Faster lists and a clearer reader.\"}}");
    }

    static String http(String url, String postJson) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        if (postJson != null) {
            // setDoOutput makes HttpURLConnection send the body as a POST. Without a body the call
            // is a GET.
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) { out.write(postJson.getBytes(StandardCharsets.UTF_8)); }
        }
        // Any status other than 200 fails the test, with the URL as the message.
        assertEquals(url, 200, c.getResponseCode());
        // The "\\A" delimiter makes the whole body one token. An empty body returns "".
        try (InputStream in = c.getInputStream(); Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A")) { return s.hasNext() ? s.next() : ""; }
    }

    /** Sets keys of the server's app answers (version, honored, intro). */
    static void admin(String json) throws Exception {
        http(SERVER + "/_admin/app", json);
    }

    /** The app's launch up to onCreate: the splash is on, and the next steps run it to its end (animations advance the clock). */
    private ActivityController<MainActivity> launch() {
        // The package's launch intent starts MainActivity as the launcher would.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Only create runs here, so callers can inspect the splash before start, postCreate and
        // resume.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, launch).create();
        opened.add(c);
        return c;
    }

    private MainActivity startApp() {
        return launch().start().postCreate(null).resume().visible().get();
    }

    /** Fresco's native code can't load on the JVM: decoding runs with it off (see shared/NOTES.md). */
    private void javaOnlyFresco() {
        Fresco.shutDown();
        // Shuts Fresco down first so it can be initialised again with native code disabled, the
        // Java transcoder and buffer memory.
        Fresco.initialize(app, ImagePipelineConfig.newBuilder(app).setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY)
                .setImageTranscoderType(ImageTranscoderType.JAVA_TRANSCODER).experiment().setNativeCodeDisabled(true).build(), null, false);
    }

    private <A extends android.app.Activity> A open(Class<A> cls, Intent intent) {
        ActivityController<A> c = Robolectric.buildActivity(cls, intent).setup().visible();
        opened.add(c);
        return c.get();
    }

    /** Runs the main looper for ms of real time, for checks that nothing arrives. */
    static void settle(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        // The timeout gives 5 s beyond ms, so only a stalled loop fails the wait.
        Ui.waitUntil(() -> System.currentTimeMillis() > end, ms + 5000);
    }

    private static View find(View view, Class<?> cls, int id) {
        // An id of 0 matches any id. The search is depth-first and returns the first match in
        // child order.
        if (cls.isInstance(view) && (id == 0 || view.getId() == id)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), cls, id);
                if (found != null) return found;
            }
        }
        return null;
    }

    private Intent nextStarted() {
        // Takes the intent off Robolectric's queue, so each call returns the next started
        // activity.
        return shadowOf(app).getNextStartedActivity();
    }

    /** Opens the More tab and taps the view with that id. */
    private void moreTabClick(MainActivity main, int id) throws Exception {
        ((TabLayout) main.findViewById(com.calvotro.clhaze.R.id.tab)).getTabAt(4).select();
        // The tab's content may appear only later, so the test waits until the view exists.
        Ui.waitUntil(() -> main.findViewById(id) != null, 10000);
        main.findViewById(id).performClick();
    }

    // ---------- update check ----------

    @Test
    public void newerServerVersionBringsUpdateDialogAtStartAndIgnoreIsRemembered() throws Exception {
        // Code 7 is above the app's 6, so the start-up check shows the update dialog.
        admin("{\"version\":{\"version_code\":7,\"version_name\":\"1.0.7\",\"title\":\"Version 1.0.7\",\"update_log\":\"Rings in 3D.\"}}");
        MainActivity main = startApp();
        Ui.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 10000);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Version 1.0.7", shadowOf(dialog).getTitle().toString());
        assertEquals("Rings in 3D.", shadowOf(dialog).getMessage().toString());
        // The positive button sends the user to the store page for the app's package.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        Intent store = nextStarted();
        assertEquals("market://details?id=com.calvotro.jewel", store.getDataString());

        ShadowAlertDialog.reset();
        // The false call is the quiet kind of check that the start runs. The neutral button then
        // records code 7 as ignored.
        NetController.getInstance(main).requestUpdateInfo(false);
        Ui.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 10000);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(7, CSAppSharedPreferencesHelper.getIgnoredVersion(main));

        // Ignored: a start says nothing; asking from settings still shows it.
        ShadowAlertDialog.reset();
        NetController.getInstance(main).requestUpdateInfo(false);
        // Waits 1.5 s, then confirms the quiet check showed nothing for the ignored version.
        settle(1500);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // The true call, as from settings, shows the dialog even for the ignored version.
        NetController.getInstance(main).requestUpdateInfo(true);
        Ui.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 10000);
    }

    @Test
    public void equalServerVersionSaysAlreadyUpdatedOnlyFromSettings() throws Exception {
        MainActivity main = startApp();
        // With equal versions, the start-up check shows neither a dialog nor a toast.
        settle(1500);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(0, ShadowToast.shownToastCount());

        moreTabClick(main, com.calvotro.jewel.R.id.tv_settings);
        SettingActivity settings = open(SettingActivity.class, nextStarted());
        ListView list = (ListView) find(settings.getWindow().getDecorView(), ListView.class, 0);
        // The version row is the last item of the settings list.
        int version = list.getAdapter().getCount() - 1;
        // getView with no view to reuse builds a fresh row, and clicking it runs the explicit
        // check.
        list.getAdapter().getView(version, null, list).performClick();
        Ui.waitUntil(() -> ShadowToast.shownToastCount() > 0, 10000);
        assertEquals(app.getString(R.string.update_already_latest), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    // ---------- intro, splash and the privacy notice ----------

    @Test
    public void introSavedFromServerShowsAtNextStartElseLocalSplash() throws Exception {
        // open throws if any of the 22 splash images is missing from the assets.
        for (int i = 1; i <= 22; i++) app.getAssets().open("splash_images/splash_jewelry_" + i + ".png").close();
        ActivityController<MainActivity> first = launch();
        // After create alone, the local splash card is on screen.
        assertNotNull(first.get().findViewById(com.calvotro.jewel.R.id.rlInnerCardHolder));
        first.start().postCreate(null).resume().visible();
        // The saved intro is named "cs_intro_" plus the hex of the intro URL string's hashCode.
        File media = new File(app.getFilesDir(), "cs_intro_" + Integer.toHexString((SERVER + "/app/media/intro-summer-salon-1080x1920.png").hashCode()));
        // Waits until the intro image has been written to that file.
        Ui.waitUntil(() -> media.length() > 0, 10000);
        // Removed from opened, so tearDown does not destroy this controller a second time.
        opened.remove(0).pause().stop().destroy();

        MainActivity second = launch().get();
        // With the intro saved, the second launch shows no local splash card. The intro image is
        // the first child of the decor's last child.
        assertNull(second.findViewById(com.calvotro.jewel.R.id.rlInnerCardHolder));
        ViewGroup decor = (ViewGroup) second.getWindow().getDecorView();
        ImageView intro = (ImageView) ((ViewGroup) decor.getChildAt(decor.getChildCount() - 1)).getChildAt(0);
        assertNotNull(intro.getDrawable());
        // Tapping the intro opens WebViewActivity, with the server's share page passed as
        // PARAM_URI.
        intro.performClick();
        Intent page = nextStarted();
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(SERVER + "/share/1001", page.getStringExtra("PARAM_URI"));
    }

    @Test
    public void privacyNoticeFollowsTheSplashUntilAgreed() throws Exception {
        ActivityController<MainActivity> first = launch();
        // Before start nothing pops up. The notice appears after the splash has run.
        assertNull(shadowOf(app).getLatestPopupWindow());
        first.start().postCreate(null).resume().visible();
        PopupWindow declined = shadowOf(app).getLatestPopupWindow();
        assertTrue(declined.isShowing());
        declined.getContentView().findViewById(R.id.privacy_policy).performClick();
        assertEquals(NetController.getInstance(app).getPrivacyUrl(), nextStarted().getStringExtra("PARAM_URI"));
        // Declining the notice closes the app.
        declined.getContentView().findViewById(R.id.privacy_cancel).performClick();
        assertTrue(first.get().isFinishing());
        opened.remove(0).pause().stop().destroy();

        // Now the intro saved from the server shows first; the notice follows its end.
        startApp();
        // Advances the looper clock by 4 s so the intro runs to its end and the notice follows.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(4));
        PopupWindow notice = shadowOf(app).getLatestPopupWindow();
        // The new popup is a different one from the declined notice.
        assertTrue(notice != declined && notice.isShowing());
        notice.getContentView().findViewById(R.id.privacy_confirm).performClick();
        assertFalse(notice.isShowing());
        opened.remove(0).pause().stop().destroy();

        startApp();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(4));
        // Once agreed, a later start opens no new popup, so the latest one is still the confirmed
        // notice.
        assertEquals(notice, shadowOf(app).getLatestPopupWindow());
    }

    // ---------- honored apps, recommendation, share ----------

    @Subscribe
    public void onHonored(MessageHonored message) {
        honored.add(message);
    }

    @Test
    public void moreTabShowsCachedHonoredAppsThenTheServers() throws Exception {
        // The cached list holds one app, "Old Ledger". The server's answer holds two other apps.
        CSAppSharedPreferencesHelper.setHonoredJson(app, "{\"apps\":[{\"name\":\"Old Ledger\",\"url\":\"" + SERVER + "/app/apps/old\"}]}");
        EventBus.getDefault().register(this);
        MainActivity main = startApp();
        ((TabLayout) main.findViewById(com.calvotro.clhaze.R.id.tab)).getTabAt(4).select();
        // Two events arrive, the cached list first and then the server's.
        Ui.waitUntil(() -> honored.size() == 2, 10000);
        assertEquals("Old Ledger", honored.get(0).getHonoredModel().getApps().get(0).getName());
        HonoredView view = (HonoredView) find(main.getWindow().getDecorView(), HonoredView.class, 0);
        ViewGroup rows = view.findViewById(R.id.honored_list);
        // The rows end up showing the server's two apps, not the cached one.
        Ui.waitUntil(() -> rows.getChildCount() == 2 && view.isShown(), 10000);
        assertEquals("More from our studio", ((TextView) view.findViewById(R.id.honored_title)).getText().toString());
        assertEquals("Facet Ledger", ((TextView) rows.getChildAt(0).findViewById(R.id.honored_name)).getText().toString());
        assertEquals("Lustre Atlas", ((TextView) rows.getChildAt(1).findViewById(R.id.honored_name)).getText().toString());
        rows.getChildAt(1).performClick();
        // A row's click opens its app URL.
        assertEquals(SERVER + "/app/apps/lustre-atlas", nextStarted().getDataString());
        // The server's answer has replaced the cached JSON.
        assertTrue(CSAppSharedPreferencesHelper.getHonoredJson(app).contains("Lustre Atlas"));
    }

    @Test
    public void recommendationOverlayShowsOnce() throws Exception {
        String honoredJson = http(SERVER + "/app/jewel_android/honored", null);
        // Installs the current honored answer with "enabled":0 turned into 1. replace changes
        // every such occurrence.
        admin("{\"honored\":" + honoredJson.replace("\"enabled\":0", "\"enabled\":1") + "}");
        try {
            EventBus.getDefault().register(this);
            javaOnlyFresco();
            MainActivity main = startApp();
            NetController.getInstance(main).requestHonoredInfoByNet();
            Ui.waitUntil(() -> !honored.isEmpty(), 10000);
            NetController.getInstance(main).showRecommend(main, honored.get(0).getHonoredModel());
            ViewGroup decor = (ViewGroup) main.getWindow().getDecorView();
            Ui.waitUntil(() -> find(decor, RecommendView.class, 0) != null, 10000);
            // The second call must not add another overlay.
            NetController.getInstance(main).showRecommend(main, honored.get(0).getHonoredModel());
            settle(1000);
            int overlays = 0;
            // Only the decor's direct children are counted.
            for (int i = 0; i < decor.getChildCount(); i++) if (decor.getChildAt(i) instanceof RecommendView) overlays++;
            assertEquals(1, overlays);
        } finally {
            // Puts back the server's original honored answer even when the test fails.
            admin("{\"honored\":" + honoredJson + "}");
        }
    }

    @Test
    public void shareAppSharesIconAndText() throws Exception {
        javaOnlyFresco();
        MainActivity main = startApp();
        moreTabClick(main, com.calvotro.jewel.R.id.tv_share);
        // Peeks without taking the intent, so nextStarted below still gets the chooser.
        Ui.waitUntil(() -> shadowOf(app).peekNextStartedActivity() != null, 10000);
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the actual share intent in EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/png", share.getType());
        assertNotNull(share.getParcelableExtra(Intent.EXTRA_STREAM));
        String text = share.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains(app.getString(com.calvotro.jewel.R.string.share_app_subject)) && text.contains(app.getString(com.calvotro.jewel.R.string.share_app_url)));
    }

    // ---------- the app host's pages ----------

    @Test
    public void privacyAgreementAndFeedbackUrlsOpenServerPages() throws Exception {
        NetController net = NetController.getInstance(app);
        String privacy = net.getPrivacyUrl();
        // The privacy URL carries the app's version code 6 and the language "en" as query
        // parameters.
        assertTrue(privacy, privacy.startsWith(SERVER + "/app/jewel_android/privacy?") && privacy.contains("app_ver=6") && privacy.contains("lang=en"));
        assertTrue(http(privacy, null).contains("We keep your account name"));
        assertTrue(http(net.getUserAgentUrl(), null).contains("Use the magazine for your own reading"));
        String feedback = http(net.getFeedBackUrl("1.0.6"), null);
        // The feedback page echoes the version name that was passed in and the build code as form
        // fields.
        assertTrue(feedback, feedback.contains("name=\"app_version\" value=\"1.0.6\"") && feedback.contains("name=\"app_build\" value=\"6\""));
    }
}
