package com.calvotro.clover_cloud.presenter;

import android.content.Context;

import com.calvotro.clover_cloud.helpers.CSBooleanSerializer;
import com.calvotro.clover_cloud.helpers.CSCloudSharedPreferencesHelper;
import com.calvotro.clover_cloud.models.CSRealmHolder;
import com.calvotro.clover_cloud.models.CSRealmSyncCommitWrapperModel;
import com.calvotro.clover_cloud.models.CSSyncCommitModel;
import com.calvotro.clover_cloud.models.CSSyncResponseModel;
import com.calvotro.clover_cloud.models.user_entities.CSUserEntity;
import com.calvotro.clover_cloud.net.CSCloudNetController;
import com.calvotro.clover_cloud.net.CSHazeGsonConverterFactory;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.realm.Realm;

/**
 * The signed-in user and token as stored on the device, the sync body encoding, and the sync
 * run: local commits are pushed page by page, then the host's commits are pulled page by page and
 * handed to {@link #onCommitsPulled}. Only one run at a time; a push asked for meanwhile waits
 * (stand-by) and starts when the run ends. An app that syncs subclasses it and returns it from
 * its CSCloudNetController.getCloudPresenter().
 */
public abstract class CSCloudPresenter {

    private static final String KEY_USER = "CS_PREFERENCE_KEY_USER";
    private static final String KEY_AUTH_TOKEN = "CS_PREFERENCE_KEY_AUTH_TOKEN";
    private static final int PUSH_PAGE_SIZE = 50;

    protected final CSCloudNetController mNetController;
    private Gson mSyncResponseGson;

    /**
     * @param pNetController the controller that sends the sync calls; null for an app that
     *                       does not sync
     */
    public CSCloudPresenter(CSCloudNetController pNetController) {
        mNetController = pNetController;
    }

    /**
     * A null user removes the stored one.
     */
    public static void saveUserInfo(Context pContext, CSUserEntity pUserEntity) {
        if (pContext == null) {
            return;
        }
        CSCloudSharedPreferencesHelper.getUserPreference(pContext).edit()
                .putString(KEY_USER, pUserEntity != null ? new Gson().toJson(pUserEntity) : null).apply();
    }

    /**
     * A null token removes the stored one.
     */
    public static void setAuthToken(Context pContext, String pAuthToken) {
        CSCloudSharedPreferencesHelper.getUserPreference(pContext).edit()
                .putString(KEY_AUTH_TOKEN, pAuthToken).apply();
    }

    public static String getCachedUserToken(Context pContext) {
        return CSCloudSharedPreferencesHelper.getUserPreference(pContext).getString(KEY_AUTH_TOKEN, null);
    }

    public static boolean isUserSigned(Context pContext) {
        String lToken = pContext != null ? getCachedUserToken(pContext) : null;
        return lToken != null && !lToken.isEmpty();
    }

    /**
     * The stored user, or null when nobody is signed in or the copy can't be read.
     */
    public static CSUserEntity getSignedInUser(Context pContext) {
        if (!isUserSigned(pContext)) {
            return null;
        }
        String lJson = CSCloudSharedPreferencesHelper.getUserPreference(pContext).getString(KEY_USER, null);
        try {
            return lJson == null ? null : new Gson().fromJson(lJson, CSUserEntity.class);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * Sync time: whole seconds since the epoch.
     */
    public static long localTimeToSyncTime(long pTimeMillis) {
        return pTimeMillis / 1000;
    }

    /**
     * encodeData with the sync host's key.
     */
    public static String encodeData(String pData, long pSyncTime, boolean pIsSalted) {
        return encodeData(pData, pSyncTime, pIsSalted, CSHazeGsonConverterFactory.DEFAULT_KEY);
    }

    /**
     * Hazes a request body with pKey, salted with the sync time that goes out as the request's
     * salt header (unsalted: pKey alone).
     */
    public static String encodeData(String pData, long pSyncTime, boolean pIsSalted, String pKey) {
        return CSHazeGsonConverterFactory.haze(pData, pIsSalted ? pKey + pSyncTime : pKey);
    }

    public Gson getSyncResponseGson() {
        if (mSyncResponseGson == null) {
            CSBooleanSerializer lSerializer = new CSBooleanSerializer();
            mSyncResponseGson = new GsonBuilder().registerTypeAdapter(Boolean.class, lSerializer)
                    .registerTypeAdapter(boolean.class, lSerializer).create();
        }
        return mSyncResponseGson;
    }

    /**
     * Starts a sync run if a sync host is set; while one runs, marks this one as stand-by instead.
     * The app calls it when sync is on, e.g. from its sync wizard's initSyncData (where sync is
     * switched on only after the call).
     */
    public void pushLocalCommit(Context pContext) {
        if (mNetController == null || mNetController.getSyncService() == null) {
            return;
        }
        synchronized (CSCloudPresenter.class) {
            if (CSCloudSharedPreferencesHelper.isPushing()) {
                CSCloudSharedPreferencesHelper.setStandBy(true);
                return;
            }
            CSCloudSharedPreferencesHelper.setIsPushing(true);
            CSCloudSharedPreferencesHelper.setStandBy(false);
        }
        pushSyncDataNextPage(pContext, CSCloudSharedPreferencesHelper.getMigrationPolicy(),
                CSCloudSharedPreferencesHelper.isIsUnique());
    }

    /**
     * Pushes the oldest unpushed commits, or, when none is left, pulls the first page.
     * Body: {"migration_policy":..,"unique":..,"commits":[{"id":..,"data":..,"created_at":..}]}.
     */
    public void pushSyncDataNextPage(Context pContext, String pMigrationPolicy, boolean pIsUnique) {
        JsonArray lCommits = new JsonArray();
        List<String> lIds = new ArrayList<>();
        Realm lRealm = new CSRealmHolder().getRealm();
        try {
            for (CSRealmSyncCommitWrapperModel lModel : CSRealmSyncCommitWrapperModel.getUnpushedModels(lRealm, PUSH_PAGE_SIZE)) {
                JsonObject lCommit = new JsonObject();
                lCommit.addProperty("id", lModel.getId());
                lCommit.addProperty("data", lModel.getCommit());
                lCommit.addProperty("created_at", localTimeToSyncTime(lModel.getCreated_at()));
                lCommits.add(lCommit);
                lIds.add(lModel.getId());
            }
        } finally {
            lRealm.close();
        }
        if (lIds.isEmpty()) {
            requestDataByPage(pContext, 1);
            return;
        }
        JsonObject lBody = new JsonObject();
        lBody.addProperty("migration_policy", pMigrationPolicy);
        lBody.addProperty("unique", pIsUnique);
        lBody.add("commits", lCommits);
        mNetController.pushSyncData(lBody.toString(), lIds);
    }

    /**
     * Pulls one page of the host's commits made since the last finished sync (since = its local
     * time in ms).
     */
    public void requestDataByPage(Context pContext, int pPage) {
        Map<String, String> lQuery = new HashMap<>();
        lQuery.put("page", String.valueOf(pPage));
        lQuery.put("since", String.valueOf(CSCloudSharedPreferencesHelper.getLastSyncTime(pContext)));
        lQuery.put("migration_policy", CSCloudSharedPreferencesHelper.getMigrationPolicy());
        lQuery.put("unique", CSCloudSharedPreferencesHelper.isIsUnique() ? "1" : "0");
        mNetController.getUserStatus(lQuery);
    }

    /**
     * After the last pulled page: pulled commits that were ours are marked pushed, all of them
     * go to {@link #onCommitsPulled}, the sync time is stored and a one-time policy ends.
     */
    public void dealWithResponseResult(Context pContext, Realm pSyncRealm, Realm pAppRealm,
                                       CSSyncResponseModel pResponse, List<CSSyncCommitModel> pCommits) {
        List<CSSyncCommitModel> lCommits = pCommits != null ? new ArrayList<>(pCommits) : Collections.emptyList();
        for (CSSyncCommitModel lCommit : lCommits) {
            if (lCommit.getId() != null) {
                CSRealmSyncCommitWrapperModel.changeModelStateById(pSyncRealm, lCommit.getId(),
                        CSRealmSyncCommitWrapperModel.PUSH_STATE.PUSHED);
            }
        }
        onCommitsPulled(pContext, pAppRealm, lCommits);
        CSCloudSharedPreferencesHelper.setLastSyncTime(pContext, System.currentTimeMillis());
        if (CSCloudSharedPreferencesHelper.isIsUnique()) {
            CSCloudSharedPreferencesHelper.setMigrationPolicy("merge", false);
        }
    }

    /**
     * The app applies the host's commits to its own data here (pAppRealm is its
     * CSCloudNetController.getAppRealm(), may be null). Runs on a pool thread.
     */
    protected abstract void onCommitsPulled(Context pContext, Realm pAppRealm, List<CSSyncCommitModel> pCommits);
}
