package com.calvotro.clover_cloud.models;

import io.realm.Realm;
import io.realm.RealmConfiguration;

/**
 * Opens the sync Realm, a store of its own beside the app's, holding the local commits and their
 * push state. Realm.init must have run. Every getRealm() is a new instance the caller closes.
 */
public class CSRealmHolder {

    private static final String SYNC_REALM_NAME = "cs_sync.realm";

    private RealmConfiguration mConfiguration;

    public Realm getRealm() {
        if (mConfiguration == null) {
            mConfiguration = new RealmConfiguration.Builder().name(SYNC_REALM_NAME)
                    .deleteRealmIfMigrationNeeded().build();
        }
        return Realm.getInstance(mConfiguration);
    }
}
