/*
 * Abstract activity that walks the user through turning on sync. A static starter puts a page
 * type, and for backups the backup JSON, into the intent. onCreate builds one or two
 * SyncInitFragment pages from it in a ViewPager. Fragment button clicks come back through
 * onFragmentButtonClicked, which maps the user's choice to a sync type string for the subclass's
 * initSyncData, sets the sync-enabled preference, and finishes. Each starter launches only while
 * the app's process is in the foreground and no running task has the named activity at its top or
 * base.
 */
package com.calvotro.clover_cloud.ui.activity;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.calvotro.clover_cloud.R;
import com.calvotro.clover_cloud.helpers.CSCloudSharedPreferencesHelper;
import com.calvotro.clover_cloud.helpers.CSCloudThreadpoolHelper;
import com.calvotro.clover_cloud.ui.adapter.CSDefaultViewPagerAdapter;
import com.calvotro.clover_cloud.ui.fragment.SyncInitFragment;

import java.util.ArrayList;
import java.util.List;

public abstract class CSBaseSyncInitActivity extends BaseActivity implements SyncInitFragment.OnFragmentInteractionListener {

    /**
     * Intent extra keys written by the starters and read back in initViews.
     */
    private static final String ARG_PAGE_TYPE = "ARG_PAGE_TYPE";
    private static final String ARG_BACKUP_VERSION = "ARG_BACKUP_VERSION";
    private static final String ARG_BACKUP_JSON = "ARG_BACKUP_JSON";

    int mPageType;
    int mBackupVersion;
    String mBackupString;
    List<Fragment> mFragmentList;
    ViewPager mViewPager;

    /**
     * Values stored under ARG_PAGE_TYPE. A missing extra reads as 0, which matches no case, so the
     * pager is given an empty page list.
     */
    private static final int PAGE_TYPE_INIT = 1;
    private static final int PAGE_TYPE_LOAD_BACKUP = 2;
    private static final int PAGE_TYPE_INIT_NO_COMMIT = 3;

    /**
     * Called on a pool thread from the load-backup branch. Mode 1 gives "merge", 2 gives
     * "local_trump", and any other value keeps "merge". The backup is handled first, then sync is
     * enabled, then initSyncData runs, and finally the first page's onResume is called directly,
     * outside the lifecycle.
     */
    private void applySyncMode(int mode) {
        String syncType = "merge";
        if (mode == 1) {
            syncType = "merge";
        } else if (mode == 2) {
            syncType = "local_trump";
        }
        dealWithBackupJson(mBackupString, syncType);
        CSCloudSharedPreferencesHelper.setIsSyncEnable(this, true);
        initSyncData(syncType);
        if (mFragmentList != null && mFragmentList.size() > 0) {
            Fragment fragment = mFragmentList.get(0);
            if (fragment != null) {
                fragment.onResume();
            }
        }
    }

    /**
     *在后台线程中处理备份文件
     *
     * @param backupJson 备份json
     * @param syncType 同步方式
     *
     */
    //子线程处理
    protected abstract void dealWithBackupJson(String backupJson,String syncType);

    /**
     *初始化同步数据
     *
     *@param syncType 同步方式
     *
     */
    protected abstract void initSyncData(String syncType);

    /**
     * Must run after mViewPager is bound in onCreate, because the adapter is set on it at the end.
     */
    private void initViews() {
        Bundle extras = getIntent().getExtras();
        if(extras != null) {
            // Bundle.getInt returns 0 for an absent key, and getString returns null.
            mPageType =  extras.getInt(ARG_PAGE_TYPE);
            mBackupVersion = extras.getInt(ARG_BACKUP_VERSION);
            mBackupString = extras.getString(ARG_BACKUP_JSON);
        }
        mFragmentList = new ArrayList<>();
        // Only PAGE_TYPE_INIT yields two pages, welcome at index 0 and start-sync at index 1. That
        // is the index onFragmentButtonClicked moves to after a positive welcome click.
        switch (mPageType) {
            case PAGE_TYPE_INIT:
                mFragmentList.add(SyncInitFragment.newInstance(SyncInitFragment.PAGE_TYPE_WELCOME));
                mFragmentList.add(SyncInitFragment.newInstance(SyncInitFragment.PAGE_TYPE_START_SYNC));
                break;
            case PAGE_TYPE_LOAD_BACKUP:
                mFragmentList.add(SyncInitFragment.newInstance(SyncInitFragment.PAGE_TYPE_LOAD_BACKUP));
                break;
            case PAGE_TYPE_INIT_NO_COMMIT:
                mFragmentList.add(SyncInitFragment.newInstance(SyncInitFragment.PAGE_TYPE_WELCOME_NO_COMMIT));
        }
        mViewPager.setAdapter(new CSDefaultViewPagerAdapter(getSupportFragmentManager(), mFragmentList));
    }

    /**
     * Scans at most 100 running tasks and compares the name with each task's top and base activity
     * class names. A null name or a missing ActivityManager counts as not alive, which lets the
     * starter proceed.
     */
    private static boolean isActivityAlive(Context context, String targetActivityClassName) {
        if (targetActivityClassName == null) {
            return false;
        }
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null) {
            return false;
        }
        List<ActivityManager.RunningTaskInfo> taskInfoList = am.getRunningTasks(100);
        for (ActivityManager.RunningTaskInfo rti : taskInfoList) {
            // Matches against ComponentName.getClassName(), so actName must be the fully qualified
            // class name.
            if (rti.topActivity.getClassName().equals(targetActivityClassName) ||
                    rti.baseActivity.getClassName().equals(targetActivityClassName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * True only when a process whose name equals the package name has IMPORTANCE_FOREGROUND. A
     * null process list gives false, and then the starters launch nothing.
     */
    public static boolean isAppOnForeground(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        String packageName = context.getPackageName();
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        if (appProcesses == null)
            return false;
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            if (appProcess.processName.equals(packageName)
                    && appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                return true;
            }
        }
        return false;
    }

    /**
     * Starts with the two-page INIT flow. If actName is already at the top or base of a task,
     * nothing is launched, so repeated calls do not stack copies.
     */
    protected static void start(Context context, Class<?> activityClass, String actName){
        if (isAppOnForeground(context)) {
            if (!isActivityAlive(context, actName)) {
                Intent intent = new Intent(context, activityClass);
                intent.putExtra(ARG_PAGE_TYPE, PAGE_TYPE_INIT);
                // Activity里面没有添加则加上。
                if(!(context instanceof Activity)){
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                context.startActivity(intent);
            }
        }
    }
    /**
     * Load-backup flow. The JSON travels in the intent and later reaches dealWithBackupJson
     * through mBackupString.
     */
    protected static void start(Context context, String backupJson, Class<?> activityClass, String actName){
        if (isAppOnForeground(context)) {
            if (!isActivityAlive(context, actName)) {
                Intent intent = new Intent(context, activityClass);
                intent.putExtra(ARG_PAGE_TYPE, PAGE_TYPE_LOAD_BACKUP);
                intent.putExtra(ARG_BACKUP_JSON, backupJson);
                // Activity里面没有添加则加上。
                if(!(context instanceof Activity)){
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                context.startActivity(intent);
            }
        }
    }

    /**
     * Single welcome page. Its positive button commits straight to "local_trump".
     */
    protected static void startSyncNoCommit(Context context, Class<?> activityClass, String actName) {
        if (isAppOnForeground(context)) {
            if (!isActivityAlive(context, actName)) {
                Intent intent = new Intent(context, activityClass);
                intent.putExtra(ARG_PAGE_TYPE, PAGE_TYPE_INIT_NO_COMMIT);
                // Activity里面没有添加则加上。
                if(!(context instanceof Activity)){
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                context.startActivity(intent);
            }
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Exit fade, paired with the enter fade set in onCreate.
        overridePendingTransition(0, R.anim.cs_activity_fade_exit_anim);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_csbase_sync_init);
        mViewPager = findViewById(R.id.view_pager);
        overridePendingTransition(R.anim.cs_activity_fade_enter_anim, 0);
        initViews();
    }

    @Override
    public void onFragmentButtonClicked(boolean buttonPositive, int type, int extras) {
        // type is the clicked page's type; extras carries the sync choice for the start-sync and
        // load-backup pages.
        switch (type) {
            case SyncInitFragment.PAGE_TYPE_WELCOME:
                if (buttonPositive) {
                    mViewPager.setCurrentItem(1);
                }
                break;
            case SyncInitFragment.PAGE_TYPE_START_SYNC:
                // extras 1 gives "merge", 2 gives "server_trump", 3 gives "local_trump", and
                // anything else stays "merge". Here initSyncData runs before the sync flag is set.
                String syncType = "merge";
                if (extras == 1) {
                    syncType = "merge";
                } else if (extras == 2) {
                    syncType = "server_trump";
                } else if (extras == 3){
                    syncType = "local_trump";
                }
                initSyncData(syncType);
                CSCloudSharedPreferencesHelper.setIsSyncEnable(this, true);
                finish();
                break;
            case SyncInitFragment.PAGE_TYPE_LOAD_BACKUP:
                if (buttonPositive) {
                    // The backup work is queued on the pool and the activity finishes right away,
                    // without waiting for it. A negative click just closes.
                    CSCloudThreadpoolHelper.getInstance().execute(() -> applySyncMode(extras));
                    finish();
                } else {
                    finish();
                }
                break;
            case SyncInitFragment.PAGE_TYPE_WELCOME_NO_COMMIT:
                // A negative click does nothing, and the activity stays open on its only page.
                if (buttonPositive) {
                    String syncMode = "local_trump";
                    initSyncData(syncMode);
                    CSCloudSharedPreferencesHelper.setIsSyncEnable(this, true);
                    finish();
                }
                break;
        }

    }
}
