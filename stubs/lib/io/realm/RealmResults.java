// Replacement for Realm's io.realm.RealmResults: a list of the objects a query found (see io.realm.Realm).
package io.realm;

import java.util.ArrayList;
import java.util.List;

/**
 * A copy taken when the query ran. Unlike Realm's live results, it does not follow later writes.
 */
public class RealmResults<E extends RealmObject> extends ArrayList<E> {
    private final Realm realm;

    RealmResults(Realm realm, List<E> items) {
        super(items);
        this.realm = realm;
    }

    public void deleteFromRealm(int location) {
        realm.delete(remove(location));
    }
}
