package com.calvotro.clover_cloud.models;

import java.util.List;
import java.util.UUID;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.Sort;
import io.realm.annotations.PrimaryKey;

/**
 * A local change waiting in the sync Realm. commit is the app's JSON for it; the push state says
 * whether the sync host has taken it.
 */
public class CSRealmSyncCommitWrapperModel extends RealmObject {

    public enum PUSH_STATE {
        UNPUSHED, PUSHED
    }

    @PrimaryKey
    private String id;
    private String commit;
    private String push_state;
    private long created_at;

    public CSRealmSyncCommitWrapperModel() {
    }

    public String getId() {
        return id;
    }

    public String getCommit() {
        return commit;
    }

    public long getCreated_at() {
        return created_at;
    }

    public void setPush_state(PUSH_STATE pState) {
        push_state = pState.name();
    }

    /**
     * Stores a new unpushed commit and returns its id.
     */
    public static String addCommit(Realm pRealm, final String pCommitJson) {
        final CSRealmSyncCommitWrapperModel lModel = new CSRealmSyncCommitWrapperModel();
        lModel.id = UUID.randomUUID().toString();
        lModel.commit = pCommitJson;
        lModel.created_at = System.currentTimeMillis();
        lModel.push_state = PUSH_STATE.UNPUSHED.name();
        pRealm.executeTransaction(realm -> realm.copyToRealmOrUpdate(lModel));
        return lModel.id;
    }

    /**
     * An unknown id changes nothing.
     */
    public static void changeModelStateById(Realm pRealm, final String pId, final PUSH_STATE pState) {
        pRealm.executeTransaction(realm -> {
            CSRealmSyncCommitWrapperModel lModel = realm.where(CSRealmSyncCommitWrapperModel.class)
                    .equalTo("id", pId).findFirst();
            if (lModel != null) {
                lModel.setPush_state(pState);
            }
        });
    }

    /**
     * The oldest commits the host has not taken yet, at most pLimit of them.
     */
    public static List<CSRealmSyncCommitWrapperModel> getUnpushedModels(Realm pRealm, int pLimit) {
        return pRealm.where(CSRealmSyncCommitWrapperModel.class)
                .equalTo("push_state", PUSH_STATE.UNPUSHED.name())
                .sort("created_at", Sort.ASCENDING).limit(pLimit).findAll();
    }
}
