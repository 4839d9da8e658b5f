/*
 * Stand-in for Realm's results (io.realm.RealmResults). The rows found by a query; a row deleted
 * through it leaves the list, as it leaves Realm's live results. See Realm.java.
 */
package io.realm;

import java.util.AbstractList;
import java.util.List;

public class RealmResults<E> extends AbstractList<E> {

    private final Realm realm;
    private final List<E> rows;

    RealmResults(Realm realm, List<E> rows) {
        this.realm = realm;
        this.rows = rows;
    }

    @Override
    public E get(int location) {
        return rows.get(location);
    }

    @Override
    public int size() {
        return rows.size();
    }

    public boolean deleteAllFromRealm() {
        boolean any = !rows.isEmpty();
        while (!rows.isEmpty()) {
            deleteFromRealm(0);
        }
        return any;
    }

    public void deleteFromRealm(int location) {
        realm.delete(rows.get(location));
        rows.remove(location);
    }
}
