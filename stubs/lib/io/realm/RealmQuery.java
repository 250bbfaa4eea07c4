// Replacement for Realm's io.realm.RealmQuery: filters the stored objects of one class (see io.realm.Realm).
package io.realm;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class RealmQuery<E extends RealmObject> {
    private final Realm realm;
    private final List<E> items;

    RealmQuery(Realm realm, List<E> items) {
        this.realm = realm;
        this.items = items;
    }

    public RealmQuery<E> equalTo(String fieldName, Object value) {
        List<E> found = new ArrayList<>();
        for (E item : items) {
            if (Objects.equals(Realm.value(item, fieldName), value)) found.add(item);
        }
        return new RealmQuery<>(realm, found);
    }

    public RealmResults<E> findAll() {
        return new RealmResults<>(realm, items);
    }

    /** The largest value of the numeric field, or null when nothing matches. */
    public Number max(String fieldName) {
        Number max = null;
        for (E item : items) {
            Number n = (Number) Realm.value(item, fieldName);
            if (n != null && (max == null || n.doubleValue() > max.doubleValue())) max = n;
        }
        return max;
    }
}
