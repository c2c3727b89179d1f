/*
 * Plays the part of an app using the cloud library so the tests can run it: host URLs from the
 * calvotro.server property, the cached auth token, device info and product key all come from here.
 * Hook calls are recorded in fields that work across threads, which tests poll while the calls run
 * on other threads, and the nested Presenter stores each batch of pulled commits. create() sets
 * the static context before construction because getContext reads that field.
 */
package com.calvotro.clover_cloud;

import android.app.Activity;
import android.content.Context;

import com.calvotro.clover_cloud.models.CSInboxEntity;
import com.calvotro.clover_cloud.models.CSSyncCommitModel;
import com.calvotro.clover_cloud.models.user_entities.CSUserEntity;
import com.calvotro.clover_cloud.net.CSCloudNetController;
import com.calvotro.clover_cloud.presenter.CSCloudPresenter;
import com.calvotro.jewel.Ui;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import io.realm.Realm;
import okhttp3.Interceptor;

/**
 * A caller of the cloud library, as an app that syncs writes it: its CSCloudNetController subclass
 * (hosts, token, device, product key, UI hooks) and the CSCloudPresenter that takes pulled commits.
 * The hooks record what reaches them.
 */
public class DemoCloudNetController extends CSCloudNetController {
    /**
     * Read once when the class loads; http() in CloudCallsTest prefixes its paths with it.
     */
    static final String SERVER = System.getProperty("calvotro.server");

    /** Built on first use: init() asks for it from the base constructor. */
    private Presenter mPresenter;
    /**
     * One entry per onProSettled call, in order; copy-on-write so tests can read it while network
     * threads add to it.
     */
    final List<Boolean> proSettled = new CopyOnWriteArrayList<>();
    final AtomicInteger uiRefreshes = new AtomicInteger();
    /**
     * Null until the first onRefreshUserFinished.
     */
    volatile CSUserEntity user;
    /**
     * Volatile so a test can change these between calls and the next request sees the new value.
     */
    volatile String productKey = "pro";
    volatile String deviceUuid = "demo-phone";

    public static class Presenter extends CSCloudPresenter {
        /**
         * One list per onCommitsPulled call.
         */
        final List<List<CSSyncCommitModel>> pulls = new CopyOnWriteArrayList<>();

        Presenter(CSCloudNetController pNetController) {
            super(pNetController);
        }

        @Override
        protected void onCommitsPulled(Context pContext, Realm pAppRealm, List<CSSyncCommitModel> pCommits) {
            pulls.add(pCommits);
        }
    }

    static DemoCloudNetController create(Context context) {
        // The application context is stored in the shared static before the constructor runs,
        // since the base constructor may already need it.
        CSCloudNetController.mContext = context.getApplicationContext();
        return new DemoCloudNetController();
    }

    /** Signs up a new account through the library and waits until its token is stored. */
    String signUp() throws InterruptedException {
        // Remembering the previous token makes the wait require a new one, not a token left by an
        // earlier sign-up in the same process.
        String old = CSCloudPresenter.getCachedUserToken(getContext());
        String name = "u" + System.nanoTime();
        signUpWithName(name, "secret1", name + "@example.com");
        // Polls for up to 10000 ms; the returned name lets tests find this user in the server
        // state.
        Ui.waitUntil(() -> CSCloudPresenter.isUserSigned(getContext())
                && !CSCloudPresenter.getCachedUserToken(getContext()).equals(old), 10000);
        return name;
    }

    @Override
    public Presenter getCloudPresenter() {
        // mPresenter has no initializer, so a presenter built during the base constructor is not
        // reset afterwards.
        if (mPresenter == null) {
            mPresenter = new Presenter(this);
        }
        return mPresenter;
    }

    @Override
    protected String getAuthToken() {
        // Read fresh on each call, so a sign-in or sign-out shows up in the next request.
        return CSCloudPresenter.getCachedUserToken(getContext());
    }

    @Override
    protected Map<String, String> getDeviceInfo() {
        Map<String, String> info = new HashMap<>();
        // Keys use bracketed form-field names; deviceUuid can be changed before putDevicesInfo.
        info.put("device[device_uuid]", deviceUuid);
        info.put("device[device_model]", "Robolectric");
        info.put("device[device_name]", "Test phone");
        return info;
    }

    @Override
    protected String getProductKey() {
        return productKey;
    }

    @Override
    protected void refreshUI() {
        uiRefreshes.incrementAndGet();
    }

    @Override
    protected void onProSettled(Context pContext, boolean pIsVipUser) {
        proSettled.add(pIsVipUser);
    }

    @Override
    protected String getBaseUrlUser() {
        // The fallback hosts apply only when the property is unset; the trailing slash is needed
        // because Retrofit base URLs must end in a slash.
        return System.getProperty("calvotro.server", "https://user-host.example") + "/";
    }

    @Override
    protected String getBaseUrlSign() {
        return System.getProperty("calvotro.server", "https://sign-host.example") + "/";
    }

    @Override
    protected String getBaseUrlSync() {
        return System.getProperty("calvotro.server", "https://sync-host.example") + "/";
    }

    @Override
    protected String getIcAppVersion() {
        return "demo-1.0";
    }

    @Override
    protected void onRefreshUserFinished(boolean pIsSuccess, CSUserEntity pUserEntity) {
        user = pUserEntity;
    }

    @Override
    protected void onAuthTokenLoaded(String pAuthToken) {
    }

    @Override
    protected void onRequestInboxFinished(String pJsonResponse, CSInboxEntity pInboxEntity) {
    }

    @Override
    protected void onCookieLoaded(Activity pActivity, String pTargetUrl, String pCookie, String pSessionId) {
    }

    @Override
    protected Context getContext() {
        return CSCloudNetController.mContext;
    }

    @Override
    protected void clearUserInfo() {
        // Clearing both token and user info makes CSCloudPresenter.isUserSigned report false right
        // after sign-out.
        CSCloudPresenter.setAuthToken(getContext(), null);
        CSCloudPresenter.saveUserInfo(getContext(), null);
    }

    @Override
    protected Interceptor getInterceptor() {
        // PaidAnswerController overrides this to rewrite mark_paid answers.
        return null;
    }
}
