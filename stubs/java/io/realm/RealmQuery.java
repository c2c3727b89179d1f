// Stand-in for Realm's io.realm.RealmQuery (Realm's native library can't run here).
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Conditions (all must hold) on the stored objects of one model class, an order and a size limit,
 * applied to the store when findAll/findFirst runs.
 */
public class RealmQuery<E extends RealmObject> {

    private final Realm realm;
    private final Class<E> type;
    private final RealmStore.ModelInfo info;
    private final List<Field> conditionFields = new ArrayList<>();
    private final List<Object> conditionValues = new ArrayList<>();
    private Field sortField;
    private Sort sortOrder;
    private long limit = -1;

    RealmQuery(Realm realm, Class<E> type) {
        this.realm = realm;
        this.type = type;
        this.info = RealmStore.ModelInfo.of(type);
    }

    /** The field holds value: numbers compare by value whatever their boxed type; null finds null. */
    public RealmQuery<E> equalTo(String fieldName, Object value) {
        conditionFields.add(info.field(fieldName));
        conditionValues.add(value);
        return this;
    }

    /** Nulls come first in ascending order. */
    public RealmQuery<E> sort(String fieldName, Sort sortOrder) {
        this.sortField = info.field(fieldName);
        this.sortOrder = sortOrder;
        return this;
    }

    public RealmQuery<E> limit(long limit) {
        if (limit < 1) {
            throw new IllegalArgumentException("Only positive numbers above 0 are allowed. Yours was: " + limit);
        }
        this.limit = limit;
        return this;
    }

    public RealmResults<E> findAll() {
        // No thread check is made, so any thread may query; Realm itself throws
        // IllegalStateException when a Realm instance is used from a thread other than the one
        // that opened it.
        realm.checkOpen();
        List<E> found = new ArrayList<>();
        for (Object candidate : realm.store().all(type)) {
            if (matches(candidate)) {
                found.add(type.cast(candidate));
            }
        }
        if (sortField != null) {
            found.sort((x, y) -> {
                Object a = RealmStore.get(sortField, x);
                Object b = RealmStore.get(sortField, y);
                int order = a == null ? (b == null ? 0 : -1) : b == null ? 1 : compare(a, b);
                return sortOrder == Sort.DESCENDING ? -order : order;
            });
        }
        if (limit >= 0 && found.size() > limit) {
            found = new ArrayList<>(found.subList(0, (int) limit));
        }
        // The results hold a list fixed when the query ran, unlike Realm, whose RealmResults
        // update themselves as the stored data changes.
        return new RealmResults<>(realm, found);
    }

    /** The first match (in sort order when sorted), or null. */
    public E findFirst() {
        RealmResults<E> all = findAll();
        return all.isEmpty() ? null : all.get(0);
    }

    private boolean matches(Object candidate) {
        for (int i = 0; i < conditionFields.size(); i++) {
            if (!sameValue(RealmStore.get(conditionFields.get(i), candidate), conditionValues.get(i))) {
                return false;
            }
        }
        return true;
    }

    static boolean sameValue(Object a, Object b) {
        if (a == null || b == null) {
            return a == b;
        }
        if (a instanceof Number && b instanceof Number) {
            return compare(a, b) == 0;
        }
        return a.equals(b);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compare(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            Number x = (Number) a;
            Number y = (Number) b;
            if (whole(x) && whole(y)) {
                return Long.compare(x.longValue(), y.longValue());
            }
            return Double.compare(x.doubleValue(), y.doubleValue());
        }
        if (a instanceof Comparable && a.getClass() == b.getClass()) {
            return ((Comparable) a).compareTo(b);
        }
        throw new IllegalArgumentException("Cannot order " + a.getClass().getSimpleName() + " values");
    }

    private static boolean whole(Number n) {
        return n instanceof Long || n instanceof Integer || n instanceof Short || n instanceof Byte;
    }
}
