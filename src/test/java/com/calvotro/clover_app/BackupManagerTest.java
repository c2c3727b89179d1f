/*
 * Drives CSBackupFragment inside a visible Robolectric activity with a helper whose whole backup
 * is one JSON string, and checks what a user would see: toasts, rows in the backup list, option
 * dialogs, started intents and the helper's notes. Each test starts from open(), which attaches
 * the fragment before the list view is looked up. Document-picker requests are answered through
 * answer(), and row options through tapRowOption(). The second test depends on the backup made in
 * its first step, because every row option acts on row 0.
 */
package com.calvotro.clover_app;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.calvotro.clover_app.helpers.CSBaseBackUpHelper;
import com.calvotro.clover_app.ui.fragment.CSBackupFragment;
import com.calvotro.jewel.Ui;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The backup manager, shown by a caller that hands CSBackupFragment its own CSBaseBackUpHelper. */
@RunWith(RobolectricTestRunner.class)
public class BackupManagerTest {

    /** The caller's helper: what a backup holds and how one is applied. */
    static class NotesBackUpHelper extends CSBaseBackUpHelper {
        /**
         * Volatile so a write made on another thread is seen by the test thread; the restore
         * checks poll with Ui.waitUntil instead of only idling the looper.
         */
        volatile String notes = "[\"ring\",\"brooch\"]";

        NotesBackUpHelper(Context context) {
            super(context);
        }

        @Override
        protected String getBackupData() {
            // A backup captures whatever notes holds at that moment, which is why the second test
            // snapshots it right after backing up.
            return notes;
        }

        @Override
        protected boolean restoreBackupData(String data) {
            // Returning true reports success; the tests then expect the restore-done toast.
            notes = data;
            return true;
        }
    }

    private AppCompatActivity activity;
    private NotesBackUpHelper helper;
    private RecyclerView list;

    @Before
    public void open() {
        // visible() attaches the window so the RecyclerView is laid out and list.getChildAt(0)
        // returns a row.
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().visible().get();
        helper = new NotesBackUpHelper(activity);
        // commitNow adds the fragment synchronously, so its list exists when findViewById runs on
        // the next line.
        activity.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, CSBackupFragment.newInstance(helper)).commitNow();
        list = activity.findViewById(R.id.list_backup);
        // Runs work the fragment posted while starting, so the list is filled before any
        // assertion.
        idle();
    }

    private static void idle() {
        // Runs every task queued on the main looper; without it, posted UI updates and toasts
        // would not have happened yet.
        shadowOf(getMainLooper()).idle();
    }

    /** Answers the document screen that the last startActivityForResult opened with uri. */
    private void answer(Uri uri) {
        // Takes the recorded request off the queue; receiveResult needs that same intent to route
        // the result back to the requester.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(uri));
        idle();
    }

    /**
     * Opens the option dialog of the first row and picks an entry by position: as the second test
     * uses them, 0 shares, 1 exports, 2 deletes and 3 restores.
     */
    private void tapRowOption(int option) {
        list.getChildAt(0).performClick();
        ListView options = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Fails fast if the number of options changes, since the positions above would then point
        // at other actions.
        assertEquals(4, options.getAdapter().getCount());
        options.performItemClick(null, option, option);
        idle();
    }

    @Test
    public void backupAddsARowAndImportAppliesAPickedFile() throws Exception {
        // A freshly attached fragment lists no backups.
        assertEquals(0, list.getAdapter().getItemCount());
        activity.findViewById(R.id.button_backup).performClick();
        idle();
        assertEquals(activity.getString(R.string.cs_backup_done), ShadowToast.getTextOfLatestToast());
        assertEquals(1, list.getAdapter().getItemCount());
        assertTrue(((TextView) list.getChildAt(0).findViewById(R.id.title)).getText().toString().startsWith("backup_"));

        Uri picked = Uri.parse("content://downloads/notes.json");
        // The shadow resolver hands this stream to whoever opens the picked URI.
        shadowOf(activity.getContentResolver()).registerInputStream(picked,
                new ByteArrayInputStream("[\"pearl\"]".getBytes(StandardCharsets.UTF_8)));
        activity.findViewById(R.id.button_import).performClick();
        answer(picked);
        // The restore finishes asynchronously, so the toast is polled for up to 5000 ms.
        Ui.waitUntil(() -> activity.getString(R.string.cs_restore_done).equals(ShadowToast.getTextOfLatestToast()), 5000);
        assertEquals("[\"pearl\"]", helper.notes);
    }

    @Test
    public void rowOptionsShareExportUseAndDeleteTheBackup() throws Exception {
        activity.findViewById(R.id.button_backup).performClick();
        idle();
        String saved = helper.notes;
        // Changing notes after the backup lets the restore step prove its data came from the
        // backup and not from the current value.
        helper.notes = "[]";

        tapRowOption(0);
        Intent chooser = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The share goes through a chooser; the wrapped intent carries the backup as a content URI
        // stream.
        Uri shared = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", shared.getScheme());

        tapRowOption(1);
        Uri target = Uri.parse("content://documents/export.json");
        ByteArrayOutputStream exported = new ByteArrayOutputStream();
        shadowOf(activity.getContentResolver()).registerOutputStream(target, exported);
        answer(target);
        assertEquals(activity.getString(R.string.cs_export_done), ShadowToast.getTextOfLatestToast());
        // The exported bytes equal the backed-up payload, not the current value.
        assertEquals(saved, exported.toString("UTF-8"));

        tapRowOption(3);
        Ui.waitUntil(() -> activity.getString(R.string.cs_restore_done).equals(ShadowToast.getTextOfLatestToast()), 5000);
        assertEquals(saved, helper.notes);

        tapRowOption(2);
        // Delete asks for confirmation; the positive button confirms it.
        Dialog confirm = ShadowDialog.getLatestDialog();
        ((AlertDialog) confirm).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(0, list.getAdapter().getItemCount());
        // The backup is gone from the helper's storage as well as from the list.
        assertEquals(0, helper.getBackupList().size());
    }
}
