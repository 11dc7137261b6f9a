// Stand-in for Realm's io.realm.RealmResults: a live result; each read runs its query again.
package io.realm;

import java.util.AbstractList;

/**
 * Each get or size reruns the whole query, so each index costs a full scan.
 */
public class RealmResults<E extends RealmObject> extends AbstractList<E> {

    final RealmQuery<E> query;

    RealmResults(RealmQuery<E> query) {
        this.query = query;
    }

    @Override
    public E get(int index) {
        return query.run().get(index);
    }

    @Override
    public int size() {
        return query.run().size();
    }

    public boolean deleteAllFromRealm() {
        boolean any = false;
        for (E e : query.run()) {
            e.deleteFromRealm();
            any = true;
        }
        return any;
    }

    public void addChangeListener(RealmChangeListener<RealmResults<E>> listener) {
        query.store.addListener(this, listener, query.realm);
    }

    public void removeChangeListener(RealmChangeListener<RealmResults<E>> listener) {
        query.store.removeListener(this, listener);
    }
}
