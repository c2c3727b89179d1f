package com.calvotro.clover_app.models;

/**
 * Result of an update check, posted for the screen that shows it. A message built from a model
 * always means an update is available.
 */
public class CSMessageUpdateInfo {
    private final boolean mHasUpdate;
    private final UpdateInfoModel mUpdateInfoModel;

    public CSMessageUpdateInfo(UpdateInfoModel updateInfoModel) {
        mHasUpdate = true;
        mUpdateInfoModel = updateInfoModel;
    }

    public CSMessageUpdateInfo(boolean hasUpdate) {
        mHasUpdate = hasUpdate;
        mUpdateInfoModel = null;
    }

    public boolean isHasUpdate() {
        return mHasUpdate;
    }

    /**
     * Null when the message was built from a flag only.
     */
    public UpdateInfoModel getUpdateInfoModel() {
        return mUpdateInfoModel;
    }
}
