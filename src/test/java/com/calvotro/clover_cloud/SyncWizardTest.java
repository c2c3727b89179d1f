/*
 * Robolectric tests of the sync set-up wizard, reached the way a calling app reaches it. Static
 * starters on a CSBaseSyncInitActivity subclass fire an intent, and openStarted builds the
 * activity from the next intent recorded by the application shadow. The subclass's two hooks
 * append strings to a static list that setUp clears, so each test can check which hook ran, with
 * which sync type, and in what order. Pages are taken from the ViewPager's adapter, and every
 * click is followed by idling the main looper so that posted work runs before the asserts. Whether
 * sync was switched on is read straight from the shared preferences file.
 */
package com.calvotro.clover_cloud;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.calvotro.clover_cloud.ui.activity.CSBaseSyncInitActivity;
import com.calvotro.clover_cloud.ui.adapter.CSDefaultViewPagerAdapter;
import com.calvotro.jewel.Ui;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The sync wizard, started through a caller's CSBaseSyncInitActivity subclass and its starters. */
@RunWith(RobolectricTestRunner.class)
public class SyncWizardTest {

    /** The caller: its starters and the two hooks; here the hooks record their calls. */
    public static class DemoSyncInitActivity extends CSBaseSyncInitActivity {
        /**
         * Static, so the calls of several wizard runs in one test pile up in order. The first test
         * reads the second run's entry at index 1.
         */
        static final List<String> calls = new CopyOnWriteArrayList<>();

        public static void start(Context context) {
            // The caller passes its own class along with that class's name; here both refer to the
            // same subclass.
            start(context, DemoSyncInitActivity.class, DemoSyncInitActivity.class.getName());
        }

        public static void startWithBackup(Context context, String backupJson) {
            // The backup JSON travels in the intent, and dealWithBackupJson later receives it
            // along with the chosen sync type.
            start(context, backupJson, DemoSyncInitActivity.class, DemoSyncInitActivity.class.getName());
        }

        public static void startNoCommit(Context context) {
            // This starter opens a wizard with a single page, as the first test asserts.
            startSyncNoCommit(context, DemoSyncInitActivity.class, DemoSyncInitActivity.class.getName());
        }

        @Override
        protected void dealWithBackupJson(String backupJson, String syncType) {
            // With the test's backup, an entry reads: backup {"favs":["e1"]} local_trump.
            calls.add("backup " + backupJson + " " + syncType);
        }

        @Override
        protected void initSyncData(String syncType) {
            calls.add("init " + syncType);
        }
    }

    /**
     * A small JSON string used only to check that the same text reaches dealWithBackupJson
     * unchanged.
     */
    private static final String BACKUP = "{\"favs\":[\"e1\"]}";
    private DemoSyncInitActivity activity;
    private ViewPager pager;

    @Before
    public void setUp() {
        DemoSyncInitActivity.calls.clear();
    }

    /** Builds the activity from the intent the caller's starter sent. */
    private void openStarted() {
        // getNextStartedActivity removes the intent it returns, so each starter call pairs with
        // exactly one openStarted.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        activity = Robolectric.buildActivity(DemoSyncInitActivity.class, intent).setup().visible().get();
        // Idling lets the pager attach its pages before the view lookup below.
        shadowOf(getMainLooper()).idle();
        pager = activity.findViewById(R.id.view_pager);
    }

    private View page(int position) {
        // getItem returns the page's fragment, and its view exists only after setup and idling
        // have run.
        return ((CSDefaultViewPagerAdapter) pager.getAdapter()).getItem(position).getView();
    }

    private static boolean syncOn() {
        // The key is read directly with a default of false, so a key that was never written counts
        // as sync off.
        return RuntimeEnvironment.getApplication().getSharedPreferences("CS_PREFERENCE_NAME_SYNC", Context.MODE_PRIVATE)
                .getBoolean("CS_PREFERENCE_KEY_SYNC_ENABLE", false);
    }

    private void click(View page, int id) {
        page.findViewById(id).performClick();
        // The click's effects may be posted to the main looper, so it is drained before the caller
        // asserts.
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void welcomeThenModeChoiceStartsSyncWithTheChosenMode() {
        DemoSyncInitActivity.start(RuntimeEnvironment.getApplication());
        openStarted();
        // A plain start shows two pages, a welcome page and then the mode choice.
        assertEquals(2, pager.getAdapter().getCount());
        click(page(0), R.id.text_confirm);
        assertEquals(1, pager.getCurrentItem());
        // Choosing item_3 leads to the sync type local_trump, as the recorded init call shows.
        click(page(1), R.id.item_3);
        click(page(1), R.id.text_confirm);
        assertEquals(Arrays.asList("init local_trump"), DemoSyncInitActivity.calls);
        // Confirming also writes the enable flag and finishes the wizard.
        assertTrue(syncOn());
        assertTrue(activity.isFinishing());

        // This is a second run in the same test, so calls still holds the first entry at index 0.
        DemoSyncInitActivity.startNoCommit(RuntimeEnvironment.getApplication());
        openStarted();
        // The no-commit start skips the welcome page and has only one page.
        assertEquals(1, pager.getAdapter().getCount());
        click(page(0), R.id.text_confirm);
        assertEquals("init local_trump", DemoSyncInitActivity.calls.get(1));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void loadBackupHandsTheBackupToTheCallerThenStartsSync() throws Exception {
        DemoSyncInitActivity.startWithBackup(RuntimeEnvironment.getApplication(), BACKUP);
        openStarted();
        // A backup start also has a single page; item_2 on it takes the load-backup path.
        assertEquals(1, pager.getAdapter().getCount());
        click(page(0), R.id.item_2);
        click(page(0), R.id.text_confirm);
        // The wizard finishes at once, while the hooks and the enable flag follow later. The test
        // polls for up to 5000 ms.
        assertTrue(activity.isFinishing());
        Ui.waitUntil(() -> DemoSyncInitActivity.calls.size() == 2 && syncOn(), 5000);
        // The backup is handed over before initSyncData runs, and both receive the same sync type.
        assertEquals(Arrays.asList("backup " + BACKUP + " local_trump", "init local_trump"), DemoSyncInitActivity.calls);
    }

    @Test
    public void cancelledOrClosedWizardLeavesSyncOff() {
        DemoSyncInitActivity.startWithBackup(RuntimeEnvironment.getApplication(), BACKUP);
        openStarted();
        // On a backup start, cancel finishes the wizard.
        click(page(0), R.id.text_cancel);
        assertTrue(activity.isFinishing());

        DemoSyncInitActivity.start(RuntimeEnvironment.getApplication());
        openStarted();
        // The close icon on a plain start does the same.
        click(page(0), R.id.image_close);
        assertTrue(activity.isFinishing());
        // Idling first lets any posted hook call run, so the empty-list check is meaningful.
        shadowOf(getMainLooper()).idle();
        assertTrue(DemoSyncInitActivity.calls.isEmpty());
        assertFalse(syncOn());
    }
}
