/*
 * Drives the app lock screen under Robolectric by opening DemoLockActivity in each mode (new,
 * confirm, change) and drawing patterns on its pad with synthetic touches. Each test checks the
 * title text, the latest toast, the pattern stored through CSAppSharedPreferencesHelper, and
 * whether the activity finishes with RESULT_OK. open builds the activity and idles the main
 * looper. draw sends one down-move-up gesture and idles again, so the assertions see work the
 * screen posted. The fingerprint test flips the shadow BiometricManager's answer to choose which
 * fragment the screen shows.
 */
package com.calvotro.clover_app;

import android.app.Activity;
import android.content.Intent;
import android.hardware.biometrics.BiometricManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.calvotro.clover_app.helpers.CSAppSharedPreferencesHelper;
import com.calvotro.clover_app.ui.activity.CSBaseLockActivity;
import com.calvotro.clover_app.ui.fragment.CSFingerUnLockFragment;
import com.calvotro.clover_app.ui.fragment.LockFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowToast;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The app lock screen, started by a caller's CSBaseLockActivity subclass with the mode it wants. */
@RunWith(RobolectricTestRunner.class)
public class AppLockTest {

    /** The caller: all the library asks of it is the logo shown on the fingerprint screen. */
    public static class DemoLockActivity extends CSBaseLockActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            // Set before super.onCreate so the value is already in place while the base class's
            // onCreate runs.
            mLogoResId = R.drawable.app_icon;
            super.onCreate(savedInstanceState);
        }
    }

    private static FragmentActivity open(int mode) {
        // ARG_MODE carries one of LockFragment's STATE_ constants, which picks the flow the screen
        // runs.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DemoLockActivity.class)
                .putExtra(CSBaseLockActivity.ARG_MODE, mode);
        // The activity is run through to resumed and made visible, so the pad is laid out and has
        // the width that draw needs.
        FragmentActivity activity = Robolectric.buildActivity(DemoLockActivity.class, intent).setup().visible().get();
        // Runs work posted during start-up, such as fragment transactions, before the test looks
        // at the views.
        shadowOf(getMainLooper()).idle();
        return activity;
    }

    /** Draws the pattern (cell indices 0-8, row by row) on the pad with one touch gesture. */
    private static void draw(Activity activity, String pattern) {
        View pad = activity.findViewById(R.id.lock_view);
        // The pad is treated as a 3x3 grid of equal square cells across its width.
        float cell = pad.getWidth() / 3f;
        // A zero width means the pad has not been laid out, and every point would then land on the
        // pad's corner.
        assertTrue(cell > 0);
        long t = SystemClock.uptimeMillis();
        float x = 0, y = 0;
        for (int i = 0; i < pattern.length(); i++) {
            // Cell p sits in column p % 3 and row p / 3, and the point is that cell's centre. With
            // 100 px cells, p = 5 gives column 2 and row 1, so x = 250 and y = 150.
            int p = pattern.charAt(i) - '0';
            x = cell * (p % 3 + 0.5f);
            y = cell * (p / 3 + 0.5f);
            // The first point is ACTION_DOWN and the rest are ACTION_MOVE, all stamped with the
            // same time t.
            pad.dispatchTouchEvent(MotionEvent.obtain(t, t, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, x, y, 0));
        }
        // ACTION_UP at the last drawn point ends the gesture.
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
        // Lets title changes, toasts and finish, whatever the pad's result posted, run before the
        // caller asserts.
        shadowOf(getMainLooper()).idle();
    }

    private static String title(Activity activity) {
        return ((TextView) activity.findViewById(R.id.lock_title)).getText().toString();
    }

    private static void assertFinishedOk(Activity activity) {
        // A passing unlock or setup both finishes the screen and reports RESULT_OK to the caller.
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void newPatternIsDrawnTwiceStoredAndFinishesOk() {
        FragmentActivity activity = open(LockFragment.STATE_NEW);
        assertEquals(activity.getString(R.string.lock_draw_map), title(activity));
        draw(activity, "0124");
        assertEquals(activity.getString(R.string.lock_draw_again), title(activity));
        // Differs from "0124" only in its last cell, so the second drawing does not match the
        // first.
        draw(activity, "0125");
        assertEquals(activity.getString(R.string.lock_set_failed), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        // Nothing was saved, so the stored value is still the empty one.
        assertEquals("", CSAppSharedPreferencesHelper.getLockPassword(activity));
        // After the mismatch, two more drawings are needed, so the screen is back at its first
        // step.
        draw(activity, "0125");
        draw(activity, "0125");
        assertEquals(activity.getString(R.string.lock_set_ok), ShadowToast.getTextOfLatestToast());
        assertEquals("0125", CSAppSharedPreferencesHelper.getLockPassword(activity));
        // Setting a pattern also switches fingerprint use on.
        assertTrue(CSAppSharedPreferencesHelper.isUseFinger(activity));
        assertFinishedOk(activity);
    }

    @Test
    public void confirmShowsWrongPatternMessageAndFinishesOkOnTheStoredOne() {
        // With no pattern stored there is nothing to confirm: the screen closes at once.
        assertFinishedOk(open(LockFragment.STATE_CONFIRM));

        // Stored directly in the preferences, so the confirm screen has a pattern to check
        // against.
        CSAppSharedPreferencesHelper.setLockPassword(RuntimeEnvironment.getApplication(), "0125");
        FragmentActivity activity = open(LockFragment.STATE_CONFIRM);
        assertEquals(activity.getString(R.string.lock_draw_to_unlock), title(activity));
        // Two wrong drawings in a row, the first only three cells long. The screen stays open
        // after them.
        draw(activity, "012");
        draw(activity, "3456");
        assertEquals(activity.getString(R.string.lock_confirm_failed), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        draw(activity, "0125");
        assertEquals(activity.getString(R.string.lock_confirm_ok), ShadowToast.getTextOfLatestToast());
        assertFinishedOk(activity);
    }

    @Test
    public void changeTakesTheOldPatternThenTheNewOneTwice() {
        CSAppSharedPreferencesHelper.setLockPassword(RuntimeEnvironment.getApplication(), "0125");
        FragmentActivity activity = open(LockFragment.STATE_CHANGE);
        assertEquals(activity.getString(R.string.lock_draw_old), title(activity));
        // A wrong old pattern gives the same failure toast as confirm mode and keeps the screen on
        // the old-pattern step.
        draw(activity, "3678");
        assertEquals(activity.getString(R.string.lock_confirm_failed), ShadowToast.getTextOfLatestToast());
        draw(activity, "0125");
        assertEquals(activity.getString(R.string.lock_draw_new), title(activity));
        assertFalse(activity.isFinishing());
        // The new pattern is drawn twice and then replaces "0125" in the preferences.
        draw(activity, "3678");
        draw(activity, "3678");
        assertEquals("3678", CSAppSharedPreferencesHelper.getLockPassword(activity));
        assertFinishedOk(activity);
    }

    @Test
    public void fingerprintWhereBiometricsAreAvailableElsePattern() {
        CSAppSharedPreferencesHelper.setLockPassword(RuntimeEnvironment.getApplication(), "0125");
        CSAppSharedPreferencesHelper.setUseFinger(RuntimeEnvironment.getApplication(), true);
        ShadowBiometricManager biometrics = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(BiometricManager.class));
        // With biometrics unavailable, the confirm screen falls back to the pattern fragment in
        // the container, even though fingerprint use is on.
        biometrics.setCanAuthenticate(false);
        FragmentActivity activity = open(LockFragment.STATE_CONFIRM);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof LockFragment);

        biometrics.setCanAuthenticate(true);
        activity = open(LockFragment.STATE_CONFIRM);
        // With biometrics available and fingerprint use on, the fingerprint fragment is shown
        // under its tag.
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag(CSBaseLockActivity.FRAGMENT_TAG_FINGER) instanceof CSFingerUnLockFragment);
        // The shadow ends the prompt's current session with success, and the screen then closes
        // with RESULT_OK.
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        shadowOf(getMainLooper()).idle();
        assertFinishedOk(activity);

        // The link to the pattern opens it over the fingerprint screen; the pattern unlocks too.
        activity = open(LockFragment.STATE_CONFIRM);
        // text_password is the link from the fingerprint screen to the pattern.
        activity.findViewById(R.id.text_password).performClick();
        shadowOf(getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag(CSBaseLockActivity.FRAGMENT_TAG_LOCK) instanceof LockFragment);
        draw(activity, "0125");
        assertFinishedOk(activity);

        // Shown while fingerprint is off, a tap on the image opens no prompt (one without a callback throws).
        CSAppSharedPreferencesHelper.setUseFinger(RuntimeEnvironment.getApplication(), false);
        // A bare FragmentActivity hosts the fragment outside the lock screen, so no lock flow
        // drives it.
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        host.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, CSFingerUnLockFragment.newInstance(R.drawable.app_icon, null, null)).commitNow();
        // There is no assertion: the test passes if this click and the idle after it do not throw.
        host.findViewById(R.id.image_finger).performClick();
        shadowOf(getMainLooper()).idle();
    }
}
