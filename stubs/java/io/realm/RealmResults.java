// Stand-in for Realm's io.realm.RealmResults (Realm's native library can't run here).
package io.realm;

import java.util.AbstractList;
import java.util.List;

/**
 * The stored objects a query found, in order. The list is taken when the query runs; it changes
 * only through deleteAllFromRealm.
 */
public class RealmResults<E extends RealmObject> extends AbstractList<E> {

    private final Realm realm;
    private final List<E> items;

    RealmResults(Realm realm, List<E> items) {
        this.realm = realm;
        this.items = items;
    }

    @Override
    public E get(int location) {
        return items.get(location);
    }

    @Override
    public int size() {
        return items.size();
    }

    /** Inside a transaction: removes every object found from the store. False when none was found. */
    public boolean deleteAllFromRealm() {
        realm.checkWrite();
        if (items.isEmpty()) {
            return false;
        }
        realm.store().delete(items);
        items.clear();
        return true;
    }
}
