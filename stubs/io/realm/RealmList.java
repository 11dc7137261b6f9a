// Stand-in for Realm's io.realm.RealmList: a plain list until it belongs to a stored object; then
// adding an unmanaged object stores it (insertOrUpdate rules) and links the stored row.
package io.realm;

import java.util.AbstractList;
import java.util.ArrayList;

public class RealmList<E extends RealmObject> extends AbstractList<E> {

    final ArrayList<E> items = new ArrayList<>();
    RealmStore store;

    public RealmList() {
    }

    @Override
    public E get(int index) {
        return items.get(index);
    }

    @Override
    public int size() {
        return items.size();
    }

    @Override
    @SuppressWarnings("unchecked")
    public void add(int index, E element) {
        items.add(index, store == null ? element : (E) store.put(element));
        modCount++;
    }

    /** Unlinks the element; a stored row stays stored. */
    @Override
    public E remove(int index) {
        modCount++;
        return items.remove(index);
    }

    /**
     * Works on an unmanaged list here; Realm throws UnsupportedOperationException.
     */
    public RealmQuery<E> where() {
        return new RealmQuery<>(store, null, null, this);
    }

    /** Deletes the linked rows; a deleted row leaves every list, so this list ends up empty. */
    public boolean deleteAllFromRealm() {
        boolean any = !items.isEmpty();
        for (E e : new ArrayList<>(items)) {
            e.deleteFromRealm();
        }
        return any;
    }
}
