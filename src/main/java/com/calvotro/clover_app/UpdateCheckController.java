package com.calvotro.clover_app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

import com.calvotro.clover_app.helpers.CSAppSharedPreferencesHelper;
import com.calvotro.clover_app.models.CSMessageUpdateInfo;
import com.calvotro.clover_app.models.UpdateInfoModel;

/**
 * Decides whether the server's release is newer than the running app, and shows the result. A
 * background check (isMustShow false) reports only a newer version that the user has not ignored;
 * an explicit check reports every outcome, so the user hears "already updated" only when asking.
 */
public class UpdateCheckController {
    private final Context mContext;
    private final UpdateInfoModel mUpdateInfoModel;
    private final int mVersionCode;
    private final boolean mIsMustShow;
    private OnUpdateCheckListener mListener;

    public UpdateCheckController(Context context, UpdateInfoModel updateInfoModel, int versionCode, boolean isMustShow) {
        mContext = context.getApplicationContext();
        mUpdateInfoModel = updateInfoModel;
        mVersionCode = versionCode;
        mIsMustShow = isMustShow;
    }

    public UpdateCheckController setOnUpdateCheckListener(OnUpdateCheckListener listener) {
        mListener = listener;
        return this;
    }

    public void checkUpdate() {
        if (mListener == null) {
            return;
        }
        boolean hasUpdate = mUpdateInfoModel != null && mUpdateInfoModel.getVersion_code() > mVersionCode;
        if (hasUpdate) {
            if (mIsMustShow || CSAppSharedPreferencesHelper.getIgnoredVersion(mContext) != mUpdateInfoModel.getVersion_code()) {
                mListener.OnUpdate(true, mUpdateInfoModel);
            }
        } else if (mIsMustShow) {
            mListener.OnUpdate(false, mUpdateInfoModel);
        }
    }

    /**
     * No update: a toast with alreadyUpdated. An update: a dialog whose buttons open the store page
     * of bundleId (a toast with updateFailed when no store can open it), remember the version as
     * ignored (only when the message carries its model), or close.
     */
    public static void dealWithUpdateInfoMessage(final Context context, CSMessageUpdateInfo message, final String bundleId,
                                                 String cancel, String ignore, String alreadyUpdated, final String updateFailed) {
        if (context == null || message == null) {
            return;
        }
        if (!message.isHasUpdate()) {
            Toast.makeText(context, alreadyUpdated, Toast.LENGTH_SHORT).show();
            return;
        }
        if (!(context instanceof Activity) || ((Activity) context).isFinishing()) {
            openStore(context, bundleId, updateFailed);
            return;
        }
        final UpdateInfoModel model = message.getUpdateInfoModel();
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(model != null && !TextUtils.isEmpty(model.getTitle()) ? model.getTitle()
                        : model != null && !TextUtils.isEmpty(model.getVersion_name())
                        ? context.getString(R.string.cs_update_title_version, model.getVersion_name())
                        : context.getString(R.string.cs_update_title))
                .setPositiveButton(R.string.cs_update, (dialog, which) -> openStore(context, bundleId, updateFailed))
                .setNegativeButton(cancel, null);
        if (model != null) {
            builder.setMessage(model.getUpdate_log());
            builder.setNeutralButton(ignore, (dialog, which) ->
                    CSAppSharedPreferencesHelper.setIgnoredVersion(context, model.getVersion_code()));
        }
        builder.show();
    }

    private static void openStore(Context context, String bundleId, String updateFailed) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + bundleId));
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, updateFailed, Toast.LENGTH_SHORT).show();
        }
    }

    public interface OnUpdateCheckListener {
        void OnUpdate(boolean hasUpdate, UpdateInfoModel updateModel);
    }
}
