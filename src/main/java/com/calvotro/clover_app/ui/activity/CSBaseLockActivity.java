/*
 * Runs the pattern-lock flow. onCreate reads the mode from the intent, and initView places either
 * the fingerprint screen or a LockFragment in R.id.container. Both fragments report back through
 * callbacks that set RESULT_OK and finish the activity on success. From the fingerprint screen the
 * user can switch to pattern entry, which is stacked on top with a back-stack entry.
 */
package com.calvotro.clover_app.ui.activity;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.calvotro.clover_app.R;
import com.calvotro.clover_app.helpers.CSAppSharedPreferencesHelper;
import com.calvotro.clover_app.ui.fragment.CSFingerUnLockFragment;
import com.calvotro.clover_app.ui.fragment.LockFragment;

public abstract class CSBaseLockActivity extends FragmentActivity {
    public static final String ARG_MODE = "Mode";
    Fragment mCurrentFragment;
    public static final String ARG_IS_DISABLE = "ARG_IS_DISABLE";
    public static final String FRAGMENT_TAG_LOCK = "lock";
    public static final String FRAGMENT_TAG_FINGER = "finger";
    protected int mMode;
    /**
     * Logo passed to the fingerprint screen. Nothing in this class assigns it, so it stays 0
     * unless a subclass sets it before initView runs.
     */
    protected int mLogoResId;

    private void onFingerUnlockComplete(boolean isComplete) {
        if (isComplete) {
            setResult(RESULT_OK);
            finish();
        }
    }

    /**
     * 锁屏完成，当前页面关闭
     */
    private void onLockSetComplete(boolean isSet) {
        if (isSet) {
            setResult(RESULT_OK);
            finish();
        }
    }

    /**
     * 切换到手势密码解锁
     */
    private void showLockFragment(View view) {
        // Always confirm mode, whatever mMode holds, because this path is reached only from the
        // fingerprint screen, and that screen is only chosen in confirm mode.
        LockFragment fra = LockFragment.newInstance(LockFragment.STATE_CONFIRM);
        fra.setOnsetLockLintener(this::onLockSetComplete);
        getSupportFragmentManager()
                .beginTransaction()
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .add(R.id.container, fra, FRAGMENT_TAG_LOCK)
                .addToBackStack(null)
                .commit();
    }

    private void initView() {
        if (getActionBar() != null) {
            getActionBar().hide();
        }
        String tag;
        // Fingerprint is offered only when confirming and both the saved preference and the device
        // biometric check allow it. Every other mode goes straight to the pattern screen.
        if (this.mMode == LockFragment.STATE_CONFIRM && CSAppSharedPreferencesHelper.isUseFinger(this) && CSFingerUnLockFragment.isBiometricSuccess(this)) {
            CSFingerUnLockFragment fra = CSFingerUnLockFragment.newInstance(mLogoResId, this::showLockFragment, this::onFingerUnlockComplete);
            mCurrentFragment = fra;
            tag = FRAGMENT_TAG_FINGER;
        } else {
            LockFragment lockFragment = LockFragment.newInstance(this.mMode);
            // The listener is set before commit, so it is already there when LockFragment.initView
            // may call it from onCreateView. For example, a confirm with no saved pattern finishes
            // this activity at once.
            lockFragment.setOnsetLockLintener(this::onLockSetComplete);
            mCurrentFragment = lockFragment;
            tag = FRAGMENT_TAG_LOCK;
        }
        getSupportFragmentManager()
                .beginTransaction()
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .replace(R.id.container, mCurrentFragment, tag)
                .commit();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cs_activity_lock);
        if (getIntent() != null) {
            // A missing extra falls back to confirm mode.
            this.mMode = getIntent().getIntExtra(ARG_MODE, LockFragment.STATE_CONFIRM);
        }
        initView();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        item.getItemId();
        return super.onOptionsItemSelected(item);
    }

    /**
     * 给锁屏页面设置监听
     */
    public void setOnSetLockListener(LockFragment.OnSetLockListener listener) {

        // Replaces onLockSetComplete, so after this call a successful pattern no longer finishes
        // the activity. It has no effect while the fingerprint screen is current.
        if (mCurrentFragment != null && mCurrentFragment instanceof LockFragment) {
            ((LockFragment) mCurrentFragment).setOnsetLockLintener(listener);
        }
    }
}
