// Stand-in for Realm's io.realm.RealmObject: base of the models. A managed object is the row itself,
// kept in the in-memory store (RealmStore), so setters called on it change the stored data.
package io.realm;

public abstract class RealmObject {

    transient RealmStore store;
    transient boolean deleted;

    /** An unmanaged object is valid; a managed one until its row is deleted. */
    public final boolean isValid() {
        return store == null || !deleted;
    }

    public final void deleteFromRealm() {
        // Unmanaged gives NullPointerException here; Realm throws IllegalArgumentException.
        store.delete(this);
    }

    public final <E extends RealmObject> void addChangeListener(RealmChangeListener<E> listener) {
        store.addListener(this, listener, null);
    }

    public final <E extends RealmObject> void removeChangeListener(RealmChangeListener<E> listener) {
        store.removeListener(this, listener);
    }
}
