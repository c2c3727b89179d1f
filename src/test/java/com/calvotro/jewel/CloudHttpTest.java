/*
 * Exercises the app's cloud HTTP stack in Robolectric against a live server whose base URL comes
 * from the system property "calvotro.server". Each test resets the process-wide controllers to
 * this application and clears the static user token. It also registers an Events recorder on the
 * default EventBus, so checks can poll with AccountTest.waitFor until the expected message has
 * been posted. signUp and refreshedName wrap the asynchronous sign-up and refresh round trips. The
 * sync test builds its own Retrofit stack from the header interceptor and the haze converter, then
 * pushes and pulls one commit.
 */
package com.calvotro.jewel;

import android.app.Application;

import com.calvotro.clover_cloud.models.CSSyncCommitModel;
import com.calvotro.clover_cloud.models.CSSyncResponseModel;
import com.calvotro.clover_cloud.models.message.CSMessageUserRefresh;
import com.calvotro.clover_cloud.models.message.CSMessageUserSignOut;
import com.calvotro.clover_cloud.models.message.CSMessageUserState;
import com.calvotro.clover_cloud.net.CSHazeGsonConverterFactory;
import com.calvotro.clover_cloud.net.CSHeaderInterceptor;
import com.calvotro.clover_cloud.net_services.CSSyncService;
import com.calvotro.clover_cloud.presenter.CSCloudPresenter;
import com.calvotro.jewel.config.CommonFieldBase;
import com.calvotro.jewel.models.MessageFavData;
import com.calvotro.jewel.net.CloudNetController;
import com.calvotro.jewel.presenter.CloudPresenter;
import com.calvotro.jewel.ui.application.AppApplication;
import com.google.gson.Gson;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import retrofit2.Retrofit;

import static com.calvotro.jewel.AccountTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The cloud HTTP stack: header token, call adapter reports, haze body encoding, against the server. */
@RunWith(RobolectricTestRunner.class)
public class CloudHttpTest {
    private Application app;
    /**
     * One recorder per test instance; it is on the bus only between setUp and tearDown.
     */
    private final Events events = new Events();

    /** What the app posts on the bus. */
    public static class Events {
        /**
         * EventBus delivers by default on the posting thread, which may be a network callback
         * thread rather than the waiting test thread, hence the synchronized list.
         */
        final List<Object> got = Collections.synchronizedList(new ArrayList<>());

        /**
         * EventBus picks subscribers by parameter type, so only these four message types are
         * recorded.
         */
        @Subscribe public void on(CSMessageUserRefresh e) { got.add(e); }
        @Subscribe public void on(CSMessageUserState e) { got.add(e); }
        @Subscribe public void on(CSMessageUserSignOut e) { got.add(e); }
        @Subscribe public void on(MessageFavData e) { got.add(e); }

        <T> T last(Class<T> type) {
            // Iterating a synchronized list needs its lock held by hand; without it an append from
            // the bus thread could change the size between the check and the get.
            synchronized (got) {
                // Scanning from the end returns the newest matching message; isInstance also
                // accepts subclasses.
                for (int i = got.size() - 1; i >= 0; i--) if (type.isInstance(got.get(i))) return type.cast(got.get(i));
            }
            return null;
        }
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Ui.resetProcessState(app);
        // Cleared so a token left by an earlier test cannot be sent with this test's first
        // requests.
        AppApplication.USER_TOKEN = null;
        EventBus.getDefault().register(events);
    }

    @After
    public void tearDown() {
        // The default bus is process-wide; unregistering keeps this instance from collecting the
        // next test's messages.
        EventBus.getDefault().unregister(events);
    }

    private String signUp() throws Exception {
        // nanoTime keeps each name unique, so repeated sign-ups against the same server do not
        // collide.
        String name = "h" + System.nanoTime();
        CloudNetController.getInstance(app).signUpWithName(name, "secret1", name + "@example.com");
        // Sign-up answers asynchronously; this blocks until the presenter has stored the new user.
        waitFor(() -> CSCloudPresenter.getSignedInUser(app) != null);
        return name;
    }

    private String refreshedName() throws Exception {
        // Cleared first so last cannot return a refresh message from an earlier call.
        events.got.clear();
        CloudPresenter.refreshUser(app);
        waitFor(() -> events.last(CSMessageUserRefresh.class) != null);
        return events.last(CSMessageUserRefresh.class).getUserEntity().getUsername();
    }

    @Test
    public void eachRequestCarriesTheTokenCurrentThenAndARevokedOneSignsOut() throws Exception {
        // The controller (and its interceptor) exists before any token does.
        String first = signUp();
        assertEquals(first, refreshedName());
        // The stored user is dropped between the two sign-ups. The second refresh returns the
        // second name only if each request reads the token when it is sent, not when the
        // interceptor was made.
        CloudPresenter.clearUserInfoStatic(app);
        String second = signUp();
        assertEquals(second, refreshedName());

        // The server forgets the token: the next call's 401 signs the user out here too.
        AccountTest.fetch("POST", System.getProperty("calvotro.server") + "/api/users/sign_out", null, null,
                "auth_token=" + CSCloudPresenter.getCachedUserToken(app));
        // After the server-side sign-out the refresh gets a 401. That must post a sign-out message
        // and wipe both the cached token and the user.
        events.got.clear();
        CloudNetController.getInstance(app).refreshUser();
        waitFor(() -> events.last(CSMessageUserSignOut.class) != null);
        assertNull(CSCloudPresenter.getCachedUserToken(app));
        assertNull(CSCloudPresenter.getSignedInUser(app));
    }

    @Test
    public void aRejectedSignInReportsTheErrorsAndTheCallbackShowsTheAlert() throws Exception {
        String name = signUp();
        CloudPresenter.clearUserInfoStatic(app);
        events.got.clear();
        CloudNetController.getInstance(app).signInWithName(name, "wrong-password");
        // The failure message and the toast arrive separately, so both are awaited.
        waitFor(() -> events.last(CSMessageUserState.class) != null && ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Wrong user name or password.", events.last(CSMessageUserState.class).getFailText());
        // Only the sign-in callback toasts here, from the alert of the error body it can still read.
        assertEquals("Wrong user name or password.", ShadowToast.getTextOfLatestToast());
        // A failed sign-in stores no token.
        assertNull(CSCloudPresenter.getCachedUserToken(app));
    }

    @Test
    public void favBodiesAreHazedAndAnswersUnhazed() throws Exception {
        signUp();
        // The same key is looked up both in the decoded answer and in the server's stored state.
        String token = CommonFieldBase.getCloudToken(1, 1001);
        CloudPresenter.updateUserFavInfos(app, "feature_jewel", token, true);
        waitFor(() -> events.last(MessageFavData.class) != null);
        MessageFavData fav = events.last(MessageFavData.class);
        assertEquals("feature_jewel", fav.getCategory());
        assertTrue(fav.getFavModel().getEntries().get(token).isFaved());
        // The key appears in the server's state, so the hazed request body was read there.
        assertTrue(AccountTest.serverState().contains(token));
    }

    @Test
    public void syncBodiesRoundTripWithTheDefaultKey() throws Exception {
        signUp();
        // Built here apart from the app's controller, with salting switched on, so only these
        // classes take part in the calls.
        CSHeaderInterceptor headers = new CSHeaderInterceptor(app, "ijew-0.1.0", null);
        headers.setNeedSalt(true);
        CSSyncService sync = new Retrofit.Builder().baseUrl(System.getProperty("calvotro.server") + "/")
                .client(new OkHttpClient.Builder().addInterceptor(headers).build())
                .addConverterFactory(CSHazeGsonConverterFactory.create(new Gson())).build().create(CSSyncService.class);

        // The one converted time is used for the commit's created_at, for encodeData and for the
        // request's time argument.
        long time = CSCloudPresenter.localTimeToSyncTime(System.currentTimeMillis());
        // The data field is JSON nested inside a JSON string, and its e-acute is written as a JSON
        // unicode escape. Once parsed it becomes the literal character compared below, checking
        // that non-ASCII text survives both encodings.
        String commits = "{\"commits\":[{\"id\":\"c1\",\"data\":\"{\\\"note\\\":\\\"ruby \\u00e9\\\"}\",\"created_at\":" + time + "}]}";
        // The body is encoded by encodeData and passed as a ready RequestBody; the converter
        // factory is used to decode the answers.
        RequestBody body = RequestBody.create(MediaType.parse("application/json"), CSCloudPresenter.encodeData(commits, time, true));
        // execute runs the call synchronously on the test thread, and body is the converted
        // answer.
        CSSyncResponseModel pushed = sync.pushSyncData(body, String.valueOf(time), "1", new HashMap<>()).execute().body();
        assertTrue(pushed.isSuccess());

        Map<String, String> query = new HashMap<>();
        // since 0 asks for commits from the beginning; the new user has only the pushed commit, so
        // it comes first.
        query.put("since", "0");
        CSSyncCommitModel pulled = sync.getUserState(query).execute().body().getCommits().get(0);
        assertEquals("c1", pulled.getId());
        assertEquals("{\"note\":\"ruby \u00e9\"}", pulled.getData());
    }
}
