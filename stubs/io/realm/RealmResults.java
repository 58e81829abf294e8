// Stand-in for Realm's io.realm.RealmResults: the rows a query found when it ran (not live).
package io.realm;

import java.util.AbstractList;
import java.util.List;

public class RealmResults<E extends RealmModel> extends AbstractList<E> {
    private final Realm realm;
    private final Class<E> clazz;
    private final List<E> rows;

    RealmResults(Realm realm, Class<E> clazz, List<E> rows) {
        this.realm = realm;
        this.clazz = clazz;
        this.rows = rows;
    }

    @Override
    public E get(int index) {
        return rows.get(index);
    }

    @Override
    public int size() {
        return rows.size();
    }

    /** Deletes these rows from the database, inside a transaction; true if any was deleted. */
    public boolean deleteAllFromRealm() {
        realm.checkInTransaction();
        // This list keeps its rows afterwards, unlike Realm's live results, which become empty.
        return realm.store.remove(clazz, rows);
    }
}
