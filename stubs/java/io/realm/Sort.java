// Stand-in for Realm's io.realm.Sort (Realm's native library can't run here).
package io.realm;

/** Sort order for RealmQuery.sort and RealmResults.sort. */
public enum Sort {
    ASCENDING,
    DESCENDING
}
