/*
 * Robolectric tests that run the sync flow through a DemoCloudNetController's presenter, then
 * check the sync Realm and the shared preference flags. setUp clears the pushing and stand-by
 * flags before it builds the controller and takes its presenter. Helpers store commits in the
 * Realm, count the unpushed ones, and start a sync. The sync helper waits until the presenter has
 * recorded a new pull and the pushing flag is clear. Pulled commits are compared by ID as sets, so
 * their order is never asserted.
 */
package com.calvotro.clover_cloud;

import android.content.Context;

import com.calvotro.clover_cloud.helpers.CSCloudSharedPreferencesHelper;
import com.calvotro.clover_cloud.models.CSRealmHolder;
import com.calvotro.clover_cloud.models.CSRealmSyncCommitWrapperModel;
import com.calvotro.clover_cloud.models.CSSyncCommitModel;
import com.calvotro.jewel.Ui;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import io.realm.Realm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Sync against the sync host: local commits pushed page by page, then the host's pulled page by page. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {
    private Context context;
    private DemoCloudNetController net;
    private DemoCloudNetController.Presenter presenter;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // The flags persist in preferences between tests. A leftover pushing flag would make the
        // first pushLocalCommit act like a second call, and the second test shows that such a call
        // puts the sync on stand-by.
        CSCloudSharedPreferencesHelper.setIsPushing(false);
        CSCloudSharedPreferencesHelper.setStandBy(false);
        net = DemoCloudNetController.create(context);
        presenter = net.getCloudPresenter();
    }

    /** Stores local changes in the sync Realm, as an app does when its data changes. */
    private static List<String> addCommits(int count) {
        // Each helper opens its own Realm and closes it before returning, so no instance outlives
        // the call.
        Realm realm = new CSRealmHolder().getRealm();
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            // addCommit returns the new commit's ID. The payloads differ by index: with i = 2 the
            // stored data is {"fav":"e2"}.
            ids.add(CSRealmSyncCommitWrapperModel.addCommit(realm, "{\"fav\":\"e" + i + "\"}"));
        }
        realm.close();
        return ids;
    }

    private static int unpushed() {
        Realm realm = new CSRealmHolder().getRealm();
        // 1000 caps how many unpushed models are read, which is well above the 60 that any test
        // stores.
        int count = CSRealmSyncCommitWrapperModel.getUnpushedModels(realm, 1000).size();
        realm.close();
        return count;
    }

    private List<CSSyncCommitModel> sync() throws InterruptedException {
        // Each entry of pulls is the list of commits handed over by one pull. Taking the size
        // first lets the helper return only the entry this sync adds: with before = 1 it returns
        // pulls.get(1).
        int before = presenter.pulls.size();
        presenter.pushLocalCommit(context);
        // Both conditions are needed, because a pull can be recorded while the push is still
        // marked as running. The wait gives up after 20000 ms.
        Ui.waitUntil(() -> presenter.pulls.size() > before && !CSCloudSharedPreferencesHelper.isPushing(), 20000);
        return presenter.pulls.get(before);
    }

    private static HashSet<String> ids(List<CSSyncCommitModel> commits) {
        HashSet<String> ids = new HashSet<>();
        for (CSSyncCommitModel commit : commits) ids.add(commit.getId());
        return ids;
    }

    @Test
    public void pagedPushThenPagedPullMarksCommitsPushedAndHandsThemToTheApp() throws Exception {
        net.signUp();
        List<String> mine = addCommits(60);
        List<CSSyncCommitModel> pulled = sync();
        // Zero unpushed means every stored commit was marked pushed once the push went through.
        assertEquals(0, unpushed());
        assertEquals(60, pulled.size());
        // The set comparison proves that exactly the 60 local IDs came back, in whatever order.
        assertEquals(new HashSet<>(mine), ids(pulled));
        assertTrue(pulled.get(0).getData().startsWith("{\"fav\":"));
        // The stored sync time only has to be positive, which shows it was written.
        assertTrue(CSCloudSharedPreferencesHelper.getLastSyncTime(context) > 0);

        // Another account's sync hands over its own commit only, nothing kept from the last pull.
        net.signUp();
        String other = addCommits(1).get(0);
        pulled = sync();
        // Only one commit arrives, so none of the first account's 60 commits are carried into this
        // pull.
        assertEquals(1, pulled.size());
        assertEquals(other, pulled.get(0).getId());
    }

    @Test
    public void nothingNewAnswers304WhichStoresTheSyncTimeAndRunsTheWaitingPush() throws Exception {
        net.signUp();
        // Starting at 1 lets the later "> 1" check prove that the 304 answer overwrote the sync
        // time.
        CSCloudSharedPreferencesHelper.setLastSyncTime(context, 1);
        presenter.pushLocalCommit(context);
        // This call comes while the first push is running. It sets stand-by instead of starting a
        // second push, as the next assertion shows.
        presenter.pushLocalCommit(context);
        assertTrue(CSCloudSharedPreferencesHelper.isStandBy());
        // Two UI refreshes show that the waiting push also ran to its end, after which stand-by is
        // cleared.
        Ui.waitUntil(() -> net.uiRefreshes.get() == 2 && !CSCloudSharedPreferencesHelper.isPushing(), 10000);
        assertTrue(CSCloudSharedPreferencesHelper.getLastSyncTime(context) > 1);
        assertFalse(CSCloudSharedPreferencesHelper.isStandBy());
        // A 304 carries no commits, so nothing is handed to the app.
        assertTrue(presenter.pulls.isEmpty());
    }
}
