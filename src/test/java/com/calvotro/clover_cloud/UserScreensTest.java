/*
 * A Robolectric test that hosts the library's profile-settings and inbox fragments in a bare
 * FragmentActivity, the way an app would. The Host stub supplies the adapters' callbacks and does
 * nothing in them. Users and inbox entries are built with Gson from short JSON strings. nameInput
 * finds the user-name row by its setting type and binds it through the adapter, so the check reads
 * the text the adapter would show.
 */
package com.calvotro.clover_cloud;

import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.calvotro.clover_cloud.models.CSInboxEntity;
import com.calvotro.clover_cloud.models.user_entities.CSUserEntity;
import com.calvotro.clover_cloud.net.CSCloudNetController;
import com.calvotro.clover_cloud.ui.adapter.CSInboxListAdapter;
import com.calvotro.clover_cloud.ui.adapter.CSSettingListAdapter;
import com.calvotro.clover_cloud.ui.fragment.CSUserInboxFragment;
import com.calvotro.clover_cloud.ui.fragment.CSUserSettingFragment;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The library's profile and inbox screens, hosted as an app hosts them. */
@RunWith(RobolectricTestRunner.class)
public class UserScreensTest {

    /** The host's callbacks; these screens only pass them on. */
    static class Host implements CSSettingListAdapter.OnCreateViewListener, CSInboxListAdapter.OnInboxViewListener {
        public void showUserImage(ImageView imageView, int type) { }
        public void onViewClicked(Context context, View anchor, int type) { }
        /**
         * Returns null; none of the screens' paths exercised here ask it for a controller.
         */
        public CSCloudNetController getCloudNetController() { return null; }
        public void showRoundImage(ImageView imageView, String url) { }
        public void onViewClicked(Context context, View view, CSInboxEntity.EntriesEntity entity) { }
    }

    private static ActivityController<FragmentActivity> show(Fragment fragment) {
        // setup() plus visible() takes the host through creation, start and resume, and attaches
        // its window.
        ActivityController<FragmentActivity> c = Robolectric.buildActivity(FragmentActivity.class).setup().visible();
        // commitNow adds the fragment synchronously into the content frame, so its views exist
        // when this returns.
        c.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        return c;
    }

    private static ListView list(FragmentActivity a) {
        // Both fragments put their rows in a ListView with this ID.
        return a.findViewById(R.id.list_setting);
    }

    private static EditText nameInput(FragmentActivity a) {
        ListView list = list(a);
        // The walk assumes a user-name row exists; without one, the index runs past the types
        // array and the lookup throws.
        int position = 0;
        while (((CSSettingListAdapter) list.getAdapter()).getSettingTypes()[position] != CSSettingListAdapter.CS_SETTING_TYPE_USER_NAME) position++;
        // Passing null as the recycled view makes the adapter build and bind a fresh row.
        return list.getAdapter().getView(position, null, list).findViewById(R.id.edit_input);
    }

    @Test
    public void screensShowWhatTheyAreGivenBeforeTheyShowAndComeBackWhenRecreated() {
        Gson gson = new Gson();
        // Gson's fromJson reads unquoted names and single-quoted strings leniently.
        CSUserEntity older = gson.fromJson("{username:'ann',nickname:'Old'}", CSUserEntity.class);
        CSUserEntity newer = gson.fromJson("{username:'ann',nickname:'New'}", CSUserEntity.class);
        // The fragment is created with the older user, then setUser swaps in the newer one before
        // it is shown, so "New" is expected.
        ActivityController<FragmentActivity> profile = show(CSUserSettingFragment.newInstance(older, new Host()).setUser(newer));
        assertEquals("New", nameInput(profile.get()).getText().toString());

        // Rotated, the system builds the screen again from its arguments.
        profile.recreate();
        assertTrue(profile.get().getSupportFragmentManager().findFragmentById(android.R.id.content) instanceof CSUserSettingFragment);
        // The rebuilt fragment has only what newInstance stored, so it shows the older user again
        // and not the one given by setUser.
        assertEquals("Old", nameInput(profile.get()).getText().toString());

        // With no user there is nothing to write a typed name into.
        nameInput(show(CSUserSettingFragment.newInstance(null, new Host())).get()).setText("Typed");

        // The anonymous TypeToken subclass captures the generic list type that Gson needs to build
        // typed entries.
        List<CSInboxEntity.EntriesEntity> entries = gson.fromJson("[{title:'Welcome'},{title:'Tips'}]",
                new TypeToken<List<CSInboxEntity.EntriesEntity>>() {}.getType());
        // One row per given entry, so two entries give a count of 2.
        assertEquals(2, list(show(CSUserInboxFragment.newInstance(new Host()).setDataList(entries)).get()).getAdapter().getCount());
    }
}
