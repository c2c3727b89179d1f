/*
 * Robolectric tests of the settings list in mode 0. setUp opens and shows it before each test, and
 * tearDown restores the stored language and text size. Rows are built straight from the ListView's
 * adapter. choose() clicks a row, picks an item or a button in the dialog it opens, and idles the
 * main looper so the result is applied. The language test reads per-language request counts from
 * the server's /_admin/state page before and after loadList() fetches a page.
 */
package com.calvotro.jewel;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.calvotro.jewel.data.ListDataRepository;
import com.calvotro.jewel.models.ListDataModel;
import com.calvotro.jewel.net.NetController;
import com.calvotro.jewel.presenter.Presenter;
import com.calvotro.jewel.ui.activity.SettingActivity;
import com.calvotro.jewel.ui.activity.WebViewActivity;
import com.calvotro.jewel.ui.utils.SharedPreferencesHelper;
import com.facebook.cache.common.SimpleCacheKey;
import com.facebook.cache.disk.FileCache;
import com.facebook.drawee.backends.pipeline.Fresco;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The settings list (SettingActivity mode 0) when signed out: text size, language, image cache, help and privacy. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<SettingActivity> settings;
    private ListView list;

    @Before
    public void setUp() {
        Ui.resetProcessState(app);
        // PARAM_SETTING_TYPE 0 picks the settings list, not another mode of SettingActivity.
        Intent intent = new Intent(app, SettingActivity.class).putExtra("PARAM_SETTING_TYPE", 0);
        settings = Robolectric.buildActivity(SettingActivity.class, intent).setup().visible();
        // The settings ListView is expected as the first child of the content container.
        list = (ListView) ((android.view.ViewGroup) settings.get().findViewById(R.id.activity_content_container)).getChildAt(0);
    }

    @After
    public void tearDown() {
        settings.pause().stop().destroy();
        // SharedPreferencesHelper keeps the values in static fields, which outlive the test.
        SharedPreferencesHelper.setTextLanguage(app, SharedPreferencesHelper.LOCAL_TYPE_ORIGIN);
        // Restores the origin language and text size code 2, so the next test starts from these
        // values.
        SharedPreferencesHelper.setNewsTextSize(app, 2);
    }

    private View row(int position) {
        // Passing a null convert view makes the adapter build a new row each time.
        return list.getAdapter().getView(position, null, list);
    }

    private String text(int position, int id) {
        return ((TextView) row(position).findViewById(id)).getText().toString();
    }

    /** Taps the row and picks an item (or a button) of the dialog it opens. */
    private AlertDialog choose(int position, int item) {
        // Clears earlier dialogs so getLatestAlertDialog() returns the one this click opens.
        ShadowAlertDialog.reset();
        row(position).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Item indices are 0 or more, while the button constants are negative (BUTTON_POSITIVE is
        // -1 and BUTTON_NEGATIVE is -2), so one parameter can carry either.
        if (item >= 0) shadowOf(dialog).clickOnItem(item);
        else dialog.getButton(item).performClick();
        shadowOf(getMainLooper()).idle();
        return dialog;
    }

    @Test
    public void rowsAndTextSizeThatTheReaderZoomFollows() {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) titles.add(text(i, R.id.title));
        assertEquals(Arrays.asList(app.getString(R.string.setting_word_switching), app.getString(R.string.news_text_size),
                app.getString(R.string.setting_type_image_cache), app.getString(R.string.help_title),
                app.getString(R.string.privacy_title_setting), app.getString(R.string.version_info)), titles);
        // Row 1 is the text size row.
        assertEquals("Medium", text(1, R.id.value));

        // Item 4 is expected to show "Largest" and give a zoom of 130, and item 0 a zoom of 80,
        // through Presenter's code-to-zoom mapping.
        choose(1, 4);
        assertEquals("Largest", text(1, R.id.value));
        assertEquals(130, Presenter.getNewsTextZoomByCode(SharedPreferencesHelper.getNewsTextSize(app)));
        choose(1, 0);
        assertEquals(80, Presenter.getNewsTextZoomByCode(SharedPreferencesHelper.getNewsTextSize(app)));
    }

    private int langHits(String lang) throws Exception {
        try (InputStream in = new URL(System.getProperty("calvotro.server") + "/_admin/state").openStream()) {
            // The \A delimiter makes Scanner return the whole body as one token, and optInt gives
            // 0 for a language with no count yet.
            return new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next()).getJSONObject("langs").optInt(lang);
        }
    }

    /** Loads page 1 of a list from the server, as the list screens do. */
    private void loadList() throws Exception {
        // A one-element array lets the anonymous callback hand the loaded list back to this
        // method.
        final List<ListDataModel>[] loaded = new List[1];
        ListDataRepository.getInstance(app).getDataByPage("news_jewel", 1, true, new ListDataRepository.LoadDatasCallback() {
            public void onDatasLoaded(List<ListDataModel> data, boolean isNetData) { loaded[0] = data; }
            public void onDataNotAvailable() { }
        });
        // A callback that lands in onDataNotAvailable leaves loaded[0] null, so the wait times out
        // and the test fails.
        Ui.waitUntil(() -> loaded[0] != null, 10000);
    }

    @Test
    public void languageSetsTheLangOfTheNextListRequest() throws Exception {
        // The server runs for the whole test run, so the counts are read first and only the
        // increase is checked.
        int hk = langHits("zh-hk"), hans = langHits("zh-hans");
        // Item 1 of the language dialog is expected to show as 繁體中文 and send zh-hk.
        choose(0, 1);
        assertEquals("繁體中文", text(0, R.id.value));
        loadList();
        assertEquals(hk + 1, langHits("zh-hk"));
        // The unchanged zh-hans count shows that the one request carried only the chosen language.
        assertEquals(hans, langHits("zh-hans"));

        choose(0, 2);
        assertEquals("简体中文", text(0, R.id.value));
        loadList();
        assertEquals(hk + 1, langHits("zh-hk"));
        assertEquals(hans + 1, langHits("zh-hans"));
    }

    @Test
    public void clearImageCacheEmptiesTheDiskCache() throws Exception {
        FileCache cache = Fresco.getImagePipelineFactory().getMainFileCache();
        SimpleCacheKey key = new SimpleCacheKey("settings-test");
        cache.insert(key, out -> out.write(new byte[]{1, 2, 3}));
        assertTrue(cache.hasKey(key));

        // BUTTON_NEGATIVE cancels the dialog, and the entry is expected to survive it.
        AlertDialog dialog = choose(2, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(app.getString(R.string.clear_image_cache_confirm), shadowOf(dialog).getTitle().toString());
        assertTrue(cache.hasKey(key));
        choose(2, DialogInterface.BUTTON_POSITIVE);
        // The cache is cleared after the positive button without blocking the click, so the test
        // polls until the key is gone.
        Ui.waitUntil(() -> !cache.hasKey(key), 10000);
    }

    @Test
    public void helpAndPrivacyRowsOpenTheirPages() {
        // Row 3 is help and row 4 is privacy, and each opens WebViewActivity with the page address
        // in PARAM_URI.
        row(3).performClick();
        Intent help = shadowOf(app).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), help.getComponent().getClassName());
        assertEquals(NetController.getInstance(app).getUserAgentUrl(), help.getStringExtra("PARAM_URI"));
        row(4).performClick();
        assertEquals(NetController.getInstance(app).getPrivacyUrl(), shadowOf(app).getNextStartedActivity().getStringExtra("PARAM_URI"));
    }
}
