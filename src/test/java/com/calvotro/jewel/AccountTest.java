/*
 * End-to-end Robolectric tests of the cloud account. Each job starts from the app's own screens,
 * and the outcome is checked both in the app's cached state and on a live server whose base URL
 * comes from the calvotro.server system property. setUp resets process state and the static token.
 * Every activity built through open, startNext or the sign-up test goes into opened, so tearDown
 * can pause, stop and destroy it. Helpers fill forms, find settings rows by type and bind them as
 * the list would, and catch the intents the app starts through the application shadow. waitFor
 * polls while it advances the main looper clock, and fetch returns the status code and the body in
 * one string.
 */
package com.calvotro.jewel;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.calvotro.clover_cloud.presenter.CSCloudPresenter;
import com.calvotro.clover_cloud.ui.adapter.CSSettingListAdapter;
import com.calvotro.jewel.net.CloudNetController;
import com.calvotro.jewel.presenter.CloudPresenter;
import com.calvotro.jewel.ui.activity.DataListActivity;
import com.calvotro.jewel.ui.activity.MainActivity;
import com.calvotro.jewel.ui.activity.SettingActivity;
import com.calvotro.jewel.ui.activity.SignUpActivity;
import com.calvotro.jewel.ui.activity.WebViewActivity;
import com.calvotro.jewel.ui.application.AppApplication;
import com.calvotro.jewel.ui.fragment.MoreFragment;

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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The cloud account, from the screens that start each job, against the replacement server:
 * sign up / in / out, refresh, profile edit, avatar upload, inbox, security pages and favourites.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AccountTest {
    /**
     * The password is shared by all tests. Names come from System.nanoTime, so users created on
     * the same server do not clash.
     */
    private static final String PASSWORD = "secret1";
    private Application app;
    /**
     * Holds every controller a test builds, so tearDown can take each one down after the test.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Ui.resetProcessState(app);
        // The static token is cleared too, so a test never starts with a token left by the one
        // before.
        AppApplication.USER_TOKEN = null;
    }

    @After
    public void tearDown() {
        // Runs each activity through its closing lifecycle steps, so no screen of one test is left
        // open into the next.
        for (ActivityController<?> c : opened) c.pause().stop().destroy();
    }

    @Test
    public void signUpFromTheMoreTabShowsTheUser() throws Exception {
        MainActivity main = open(MainActivity.class, null);
        View more = moreTab(main);
        more.findViewById(R.id.tv_sign_up).performClick();
        // The sign-up screen is built from the intent that the More tab's click started, and the
        // check below makes sure it targets SignUpActivity.
        ActivityController<SignUpActivity> form = Robolectric.buildActivity(SignUpActivity.class, startNextIntent(SignUpActivity.class)).setup().visible();
        opened.add(form);
        // Rotated, the screen comes back with its one form.
        form.recreate();
        // After recreation there is still exactly one fragment, so the form is not added a second
        // time on top of the restored one.
        assertEquals(1, form.get().getSupportFragmentManager().getFragments().size());
        Activity signUp = form.get();

        String name = "u" + System.nanoTime();
        fill(signUp, name, name + "@example.com", PASSWORD);
        submit(signUp);
        // The privacy box is not ticked: the forced dialog opens, and agreeing ticks it.
        waitFor(() -> shadowOf(app).getLatestPopupWindow() != null);
        // The agree control lives in the popup's content view from the clover_app resources.
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(com.calvotro.clover_app.R.id.privacy_confirm).performClick();
        // The second submit goes through now that the box is ticked.
        submit(signUp);

        waitFor(signUp::isFinishing);
        assertEquals(name, CSCloudPresenter.getSignedInUser(app).getUsername());
        // The More tab tags its header view "signed" once it shows a signed-in user.
        waitFor(() -> more.findViewWithTag("signed") != null);
        assertEquals("@" + name, ((TextView) more.findViewById(R.id.tv_username)).getText().toString());
        // A set background on the tab's image shows that the avatar reached the tab bar.
        assertNotNull("tab avatar shown", tabImage(main).getBackground());
        // The server's admin state lists the new username, so the account exists on the server
        // too.
        assertTrue(serverState().contains("\"username\":\"" + name + "\""));
    }

    @Test
    public void wrongPasswordAndTakenNameShowTheServersMessage() throws Exception {
        String name = signUp();
        // Clearing the cached user makes the next screen sign in from scratch.
        CloudPresenter.clearUserInfoStatic(app);
        Activity host = open(Activity.class, null);
        // Mode 2 is used for signing in and mode 1 for signing up, as the forms filled below show:
        // one without an email and one with.
        SignUpActivity.start(host, 2);
        Activity signIn = startNext(SignUpActivity.class);
        fill(signIn, name, null, "wrong-password");
        // Ticking the privacy box here avoids the forced dialog that the first test goes through.
        signIn.findViewById(com.calvotro.clover_cloud.R.id.cs_sign_image_privacy).performClick();
        submit(signIn);
        // The toast shows the server's message, and no token is cached after the failed attempt.
        waitFor(() -> "Wrong user name or password.".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(CSCloudPresenter.getCachedUserToken(app));

        signIn.findViewById(com.calvotro.clover_cloud.R.id.cs_sign_text_forget).performClick();
        // The forgot-password link opens a web view at the server's password-reset path.
        assertTrue(startNextIntent(WebViewActivity.class).getStringExtra("PARAM_URI").contains("/m/users/password/new"));

        SignUpActivity.start(host, 1);
        Activity again = startNext(SignUpActivity.class);
        fill(again, name, "other" + name + "@example.com", PASSWORD);
        again.findViewById(com.calvotro.clover_cloud.R.id.cs_sign_image_privacy).performClick();
        submit(again);
        // When the name is taken, the server's message is shown and the form stays open.
        waitFor(() -> "This user name is taken.".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(again.isFinishing());
    }

    @Test
    public void signOutFromTheAvatarDialogThenSignInAgain() throws Exception {
        String name = signUp();
        MainActivity main = open(MainActivity.class, null);
        View more = moreTab(main);
        waitFor(() -> more.findViewWithTag("signed") != null);

        // Tapping the avatar opens the dialog whose negative button signs out.
        more.findViewById(R.id.iv_avatar).performClick();
        // "Sign out", then "Sign out" again in the confirmation.
        for (int i = 0; i < 2; i++) {
            ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            // Idling after each click lets the next dialog open before its button is looked up.
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The header switches to its "unsign" tagged view, and both the cached token and the
        // cached user are gone.
        waitFor(() -> more.findViewWithTag("unsign") != null);
        assertNull(CSCloudPresenter.getCachedUserToken(app));
        assertNull(CSCloudPresenter.getSignedInUser(app));
        // A null background shows that the tab's avatar image was reset.
        assertNull("tab avatar reset", tabImage(main).getBackground());

        more.findViewById(R.id.tv_sign_in).performClick();
        Activity signIn = startNext(SignUpActivity.class);
        fill(signIn, name, null, PASSWORD);
        signIn.findViewById(com.calvotro.clover_cloud.R.id.cs_sign_image_privacy).performClick();
        submit(signIn);
        waitFor(signIn::isFinishing);
        waitFor(() -> more.findViewWithTag("signed") != null);
        assertEquals("@" + name, ((TextView) more.findViewById(R.id.tv_username)).getText().toString());
        // A 200 answer for the newly cached token shows the server accepts the new session.
        assertTrue(server("GET", "/api/users/me", CSCloudPresenter.getCachedUserToken(app)).startsWith("200"));
    }

    @Test
    public void signOutFromSettingsRevokesTheTokenAndClosesTheScreen() throws Exception {
        signUp();
        String token = CSCloudPresenter.getCachedUserToken(app);
        // Setting type 1 opens the profile rows, the same list used by the edit and avatar tests.
        SettingActivity settings = open(SettingActivity.class, 1);
        row(settings, CSSettingListAdapter.CS_SETTING_TYPE_USER_LOG_OUT).performClick();
        // Logging out from settings closes the screen.
        waitFor(settings::isFinishing);
        assertNull(CSCloudPresenter.getCachedUserToken(app));
        assertNull(CSCloudPresenter.getSignedInUser(app));
        // Polls until the server answers 401 for the old token, which shows it was revoked on the
        // server and not only dropped locally.
        waitFor(() -> call("GET", "/api/users/me", token).startsWith("401"));
    }

    @Test
    public void resumeRefreshesTheUserFromTheServer() throws Exception {
        signUp();
        String token = CSCloudPresenter.getCachedUserToken(app);
        // Changes the nickname behind the app's back. The body is the form field user[nickname]
        // with its brackets percent-encoded and the space written as +.
        fetch("POST", System.getProperty("calvotro.server") + "/api/users/me", token, null, "user%5Bnickname%5D=Changed+Elsewhere");
        // The app comes back after a while: meanwhile the host has closed the idle pooled connection.
        Thread.sleep(5500);
        MainActivity main = open(MainActivity.class, null);
        // Opening MainActivity makes the app fetch the user again, so the cached nickname takes on
        // the server's value.
        waitFor(() -> "Changed Elsewhere".equals(CSCloudPresenter.getSignedInUser(app).getNickname()));
        // The More tab, opened after the answer, shows the refreshed user.
        View more = moreTab(main);
        // The title is read from the view tagged "signed".
        assertEquals("Changed Elsewhere", ((TextView) more.findViewWithTag("signed").findViewById(R.id.tv_title)).getText().toString());
    }

    @Test
    public void profileEditIsSavedOnTheServer() throws Exception {
        signUp();
        SettingActivity settings = open(SettingActivity.class, 1);
        View nameRow = row(settings, CSSettingListAdapter.CS_SETTING_TYPE_USER_NAME);
        ((EditText) nameRow.findViewById(com.calvotro.clover_cloud.R.id.edit_input)).setText("Ruby Fan");
        // Scrolled, the list hands the name row's view on to the location row.
        ((EditText) row(settings, CSSettingListAdapter.CS_SETTING_TYPE_USER_LOCATION, nameRow).findViewById(com.calvotro.clover_cloud.R.id.edit_input)).setText("Lisbon");
        ((EditText) row(settings, CSSettingListAdapter.CS_SETTING_TYPE_USER_ABOUT).findViewById(com.calvotro.clover_cloud.R.id.edit_input)).setText("Collects cameos.");
        // Saving finishes the screen at once, and the upload completes afterwards, so the checks
        // that follow wait for it.
        settings.findViewById(R.id.swipe_tag_right_text).performClick();
        assertTrue(settings.isFinishing());
        waitFor(() -> "Ruby Fan".equals(CSCloudPresenter.getSignedInUser(app).getNickname()));
        // The nickname sits on the user itself, while the location and the bio are nested under
        // info.
        JSONObject user = me().getJSONObject("user");
        assertEquals("Ruby Fan", user.getString("nickname"));
        assertEquals("Lisbon", user.getJSONObject("info").getString("location"));
        assertEquals("Collects cameos.", user.getJSONObject("info").getString("bio"));
    }

    @Test
    public void pickedAvatarIsUploadedAndShown() throws Exception {
        signUp();
        SettingActivity settings = open(SettingActivity.class, 1);
        row(settings, CSSettingListAdapter.CS_SETTING_TYPE_USER_AVATAR).performClick();
        // Tapping the avatar row asks for a picked file with ACTION_GET_CONTENT, started for a
        // result.
        ShadowActivity.IntentForResult pick = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());

        // A 64 x 64 solid-colour bitmap, written as a PNG into the cache, stands for the file the
        // user picks.
        Bitmap bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.MAGENTA);
        File picked = new File(app.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Delivers the file Uri as a picker's result, which makes the screen upload the image.
        shadowOf(settings).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));

        // Once the upload answers, the cached user's avatar is no longer empty.
        waitFor(() -> !CSCloudPresenter.getSignedInUser(app).getAvatar().isEmpty());
        String avatar = me().getJSONObject("user").getString("avatar");
        assertEquals(avatar, CSCloudPresenter.getSignedInUser(app).getAvatar());
        assertTrue(call("GET", avatar.substring(avatar.indexOf("/media/")), null).startsWith("200"));
        // The row's widget_frame holds the avatar ImageView as its first child.
        ImageView shown = (ImageView) ((ViewGroup) row(settings, CSSettingListAdapter.CS_SETTING_TYPE_USER_AVATAR)
                .findViewById(com.calvotro.clover_cloud.R.id.widget_frame)).getChildAt(0);
        waitFor(() -> shown.getDrawable() != null);
    }

    @Test
    public void inboxTapMarksReadAndOpensTheMessageWithTheSessionCookie() throws Exception {
        signUp();
        // Setting type 2 shows the inbox, filled from the server; the test waits below until it
        // has entries.
        SettingActivity inbox = open(SettingActivity.class, 2);
        ListView list = (ListView) inbox.findViewById(com.calvotro.clover_cloud.R.id.list_setting);
        waitFor(() -> list.getAdapter().getCount() > 0);
        assertEquals("Welcome", ((TextView) listRow(list, 0).findViewById(com.calvotro.clover_cloud.R.id.text_title)).getText().toString());
        listRow(list, 0).performClick();

        String url = startNextIntent(WebViewActivity.class).getStringExtra("PARAM_URI");
        assertTrue(url.contains("/m/inbox/"));
        // A jewel_session cookie is set for the message URL before the web view opens, so the page
        // sees the signed-in user.
        assertTrue(CookieManager.getInstance().getCookie(url).contains("jewel_session="));
        // Polls the inbox on the server until its first entry is marked read.
        waitFor(() -> me("/api/users/me/inbox").optJSONArray("entries").optJSONObject(0).optBoolean("read"));
    }

    @Test
    public void securityRowsOpenTheirPagesWithTheSessionCookie() throws Exception {
        String name = signUp();
        // Setting type 3 shows the security rows.
        SettingActivity security = open(SettingActivity.class, 3);
        // The ID row's view, handed on to the password row, shows no summary there.
        View idRow = row(security, CSSettingListAdapter.CS_SETTING_TYPE_USER_ID);
        // The ID row's summary shows the username.
        assertEquals(name, ((TextView) idRow.findViewById(com.calvotro.clover_cloud.R.id.summary)).getText().toString());
        assertEquals("", ((TextView) row(security, CSSettingListAdapter.CS_SETTING_TYPE_USER_PASSWORD, idRow)
                .findViewById(com.calvotro.clover_cloud.R.id.summary)).getText().toString());
        row(security, CSSettingListAdapter.CS_SETTING_TYPE_USER_PASSWORD).performClick();
        String edit = startNextIntent(WebViewActivity.class).getStringExtra("PARAM_URI");
        assertTrue(edit.endsWith("/m/users/edit"));
        String cookie = CookieManager.getInstance().getCookie(edit);
        // Fetching the edit page with the cookie the app stored gives a 200 answer.
        assertTrue(page(edit, cookie).startsWith("200"));

        row(security, CSSettingListAdapter.CS_SETTING_TYPE_USER_DELETE).performClick();
        String delete = startNextIntent(WebViewActivity.class).getStringExtra("PARAM_URI");
        assertTrue(delete.endsWith("/m/users/delete/new"));
        // The delete page names the user, so the cookie identifies this account on the server.
        assertTrue(page(delete, CookieManager.getInstance().getCookie(delete)).contains(name));
    }

    @Test
    public void likeTogglesTheFavouriteAndTheMoreTabListsIt() throws Exception {
        signUp();
        // The String extra is sent as PARAM_ALIAS and picks which list the screen loads.
        DataListActivity list = open(DataListActivity.class, "feature_jewel");
        // The list's RecyclerView is found by searching down from the window's decor view.
        RecyclerView recycler = findRecycler(list.getWindow().getDecorView());
        // The counts come from the fav host once the page is shown.
        waitFor(() -> favouriteRow(recycler) != null && favouriteRow(recycler).findViewById(R.id.text_view_favorite_count).getVisibility() == View.VISIBLE);
        View row = favouriteRow(recycler);
        String title = ((TextView) row.findViewById(R.id.text_view_title)).getText().toString();
        // Other tests on the same server may like entries too: counts are compared, not fixed.
        int before = Integer.parseInt(countOf(recycler));

        row.findViewById(R.id.favorite_container).performClick();
        // Counts are compared as text, so a count of 3 before the tap must read "4" after it.
        waitFor(() -> String.valueOf(before + 1).equals(countOf(recycler)));
        assertEquals(1, favs().size());
        // The server stores one favourite ID, and it starts with jewel1_.
        assertTrue(favs().get(0).startsWith("jewel1_"));

        MainActivity main = open(MainActivity.class, null);
        View more = moreTab(main);
        // The More tab lists the favourites under a view tagged "article".
        waitFor(() -> more.findViewWithTag("article") != null);
        more.findViewWithTag("article").performClick();
        Activity favs = startNext(DataListActivity.class);
        // The favourites screen is opened with a local alias, not a server feed.
        assertEquals("LOCAL_ALIAS_USER_FAV_ARTICLE", favs.getIntent().getStringExtra("PARAM_ALIAS"));
        RecyclerView favRecycler = findRecycler(favs.getWindow().getDecorView());
        // Waits for exactly one item, plus a laid-out child so that its title can be read.
        waitFor(() -> favRecycler.getAdapter() != null && favRecycler.getAdapter().getItemCount() == 1
                && favRecycler.getChildCount() > 0);
        assertEquals(title, ((TextView) favRecycler.getChildAt(0).findViewById(R.id.text_view_title)).getText().toString());

        // Moves the clock on 600 ms, the same gap that submit leaves, before the second tap on the
        // favourite.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        favouriteRow(recycler).findViewById(R.id.favorite_container).performClick();
        // Unliking brings the count back to its starting value and empties the server's favourites
        // for this user.
        waitFor(() -> String.valueOf(before).equals(countOf(recycler)));
        assertTrue(favs().isEmpty());
    }

    // ---------- helpers ----------

    /** Signs up a new user the way SignInFragment does, and waits until the app holds it. */
    private String signUp() throws Exception {
        // Calls the controller directly, skipping the form, and returns the fresh name for sign-in
        // checks.
        String name = "u" + System.nanoTime();
        CloudNetController.getInstance(app).signUpWithName(name, PASSWORD, name + "@example.com");
        // The job ends when the app has cached the signed-in user.
        waitFor(() -> CSCloudPresenter.getSignedInUser(app) != null);
        return name;
    }

    private <T extends Activity> T open(Class<T> type, Object extra) {
        Intent intent = new Intent(app, type);
        // An Integer extra goes in as PARAM_SETTING_TYPE and a String as PARAM_ALIAS; null adds
        // neither. For example, open(SettingActivity.class, 1) sets PARAM_SETTING_TYPE to 1.
        if (extra instanceof Integer) intent.putExtra("PARAM_SETTING_TYPE", (Integer) extra);
        if (extra instanceof String) intent.putExtra("PARAM_ALIAS", (String) extra);
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup().visible();
        opened.add(c);
        return c.get();
    }

    private Intent startNextIntent(Class<? extends Activity> type) throws Exception {
        // Peeking first waits without consuming the intent; getNextStartedActivity then removes
        // it, so each started intent is checked once.
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertNotNull(intent);
        // Fails if the app started a different screen than the one expected.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private Activity startNext(Class<? extends Activity> type) throws Exception {
        ActivityController<? extends Activity> c = Robolectric.buildActivity(type, startNextIntent(type)).setup().visible();
        opened.add(c);
        return c.get();
    }

    private static View moreTab(FragmentActivity main) throws Exception {
        ((ViewPager) main.findViewById(R.id.viewPager)).setCurrentItem(4, false);
        // Page 4's fragment and its view may only appear after the pager has settled, so the
        // helper polls for them.
        waitFor(() -> moreFragment(main) != null && moreFragment(main).getView() != null);
        return moreFragment(main).getView();
    }

    private static Fragment moreFragment(FragmentActivity main) {
        // Returns the first MoreFragment the manager holds, or null while it has not been created
        // yet.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) if (f instanceof MoreFragment) return f;
        return null;
    }

    private static ImageView tabImage(MainActivity main) {
        // The image view sits in the custom view of tab 4, the same position the More tab has in
        // the pager.
        return ((com.google.android.material.tabs.TabLayout) main.findViewById(R.id.tab)).getTabAt(4).getCustomView().findViewById(R.id.image);
    }

    private static void fill(Activity a, String name, String email, String password) {
        ((EditText) a.findViewById(com.calvotro.clover_cloud.R.id.cs_sign_edit_name)).setText(name);
        // A null email leaves that field alone, which is how the sign-in form is filled.
        if (email != null) ((EditText) a.findViewById(com.calvotro.clover_cloud.R.id.cs_sign_edit_email)).setText(email);
        ((EditText) a.findViewById(com.calvotro.clover_cloud.R.id.cs_sign_edit_password)).setText(password);
    }

    /** Submits; the clock first passes the button's double-tap guard. */
    private static void submit(Activity a) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        a.findViewById(com.calvotro.clover_cloud.R.id.cs_sign_text_submit).performClick();
    }

    /** The settings row of the given CSSettingListAdapter type, bound as the list binds it. */
    private static View row(Activity settings, int type) {
        // Passing no recycled view makes the adapter build the row from scratch.
        return row(settings, type, null);
    }

    /** As above, in the view of another row of the same kind, as the list recycles it. */
    private static View row(Activity settings, int type, View recycled) {
        ListView list = (ListView) settings.findViewById(com.calvotro.clover_cloud.R.id.list_setting);
        // Rows are matched by their position in the adapter's type array. The first row of the
        // given type wins, and an AssertionError naming the type is thrown if there is none.
        int[] types = ((CSSettingListAdapter) list.getAdapter()).getSettingTypes();
        for (int i = 0; i < types.length; i++) if (types[i] == type) return listRow(list, i, recycled);
        throw new AssertionError("no row " + type);
    }

    private static View listRow(ListView list, int position) {
        return listRow(list, position, null);
    }

    private static View listRow(ListView list, int position, View recycled) {
        // Each bind first moves the clock 900 ms, so delayed work from earlier clicks has run
        // before the row is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
        // A non-null recycled view is rebound in place, just as ListView reuses a row while
        // scrolling.
        return list.getAdapter().getView(position, recycled, list);
    }

    private static RecyclerView findRecycler(View view) {
        // Depth-first search in child order that returns the first RecyclerView found, or null if
        // there is none.
        if (view instanceof RecyclerView) return (RecyclerView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                RecyclerView found = findRecycler(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    private static View favouriteRow(RecyclerView recycler) {
        for (int i = 0; i < recycler.getChildCount(); i++) {
            View fav = recycler.getChildAt(i).findViewById(R.id.favorite_container);
            // isShown needs the container and all its ancestors to be visible, so a row whose
            // favourite control is hidden is skipped.
            if (fav != null && fav.isShown()) return recycler.getChildAt(i);
        }
        return null;
    }

    private static String countOf(RecyclerView recycler) {
        // Reads the count of the first row with a visible favourite control; callers only call it
        // once such a row is on screen.
        return ((TextView) favouriteRow(recycler).findViewById(R.id.text_view_favorite_count)).getText().toString();
    }

    /** The favourites the server holds for the signed-in user. */
    private List<String> favs() throws Exception {
        String name = CSCloudPresenter.getSignedInUser(app).getUsername();
        // substring(4) drops the three-digit status and its space, so "200 {"users":[...]}"
        // becomes the JSON object.
        org.json.JSONArray users = new JSONObject(serverState().substring(4)).getJSONArray("users");
        List<String> out = new ArrayList<>();
        for (int i = 0; i < users.length(); i++) {
            // Only entries whose username matches the cached user are used, and the favourites of
            // every matching entry are collected.
            if (!users.getJSONObject(i).getString("username").equals(name)) continue;
            org.json.JSONArray favs = users.getJSONObject(i).getJSONArray("favs");
            for (int j = 0; j < favs.length(); j++) out.add(favs.getString(j));
        }
        return out;
    }

    private JSONObject me() throws Exception {
        return me("/api/users/me");
    }

    private JSONObject me(String path) {
        try {
            // Checked exceptions are rethrown as AssertionError so that this helper can run inside
            // waitFor's BooleanSupplier lambdas.
            return new JSONObject(server("GET", path, CSCloudPresenter.getCachedUserToken(app)).substring(4));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Waits for the condition while the main looper's clock runs along. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        Ui.waitUntil(() -> {
            // Each poll moves the main looper clock 50 ms before it tests the condition, and 30000
            // is passed as the overall limit.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            return condition.getAsBoolean();
        }, 30000);
    }

    static String call(String method, String path, String token) {
        try {
            // Wraps server in the same way as me, so it can be called inside waitFor conditions.
            return server(method, path, token);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static String page(String url, String cookie) throws Exception {
        return fetch("GET", url, null, cookie, null);
    }

    static String server(String method, String path, String token) throws Exception {
        // Paths are relative to the base URL in the calvotro.server system property.
        return fetch(method, System.getProperty("calvotro.server") + path, token, null, null);
    }

    static String fetch(String method, String url, String token, String cookie, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod(method);
        // The token goes in the X-Auth-Token header and the cookie in the Cookie header; a null
        // leaves its header out.
        if (token != null) c.setRequestProperty("X-Auth-Token", token);
        if (cookie != null) c.setRequestProperty("Cookie", cookie);
        if (form != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            // A form body is sent URL-encoded in UTF-8, which makes the request carry output.
            c.getOutputStream().write(form.getBytes("UTF-8"));
        }
        // Codes of 400 and above are read from the error stream, so a 401 answer is returned as
        // text instead of throwing.
        InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Reads one byte at a time until read returns -1.
        for (int n; (n = in.read()) >= 0; ) out.write(n);
        // Returns the status, a space, then the body, for example "401 {...}", which is why
        // callers strip four characters.
        return c.getResponseCode() + " " + out.toString("UTF-8");
    }

    static String serverState() throws Exception {
        // The admin state endpoint is read without a token.
        return server("GET", "/_admin/state", null);
    }
}
