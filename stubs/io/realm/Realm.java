// Stand-in for Realm's io.realm.Realm: a small in-memory replacement. Every instance of one
// configuration (one application files directory) shares one RealmStore, from any thread.
package io.realm;

import android.content.Context;

public class Realm {

    static volatile String filesDir;

    final RealmStore store;
    private volatile boolean closed;

    private Realm(RealmStore store) {
        this.store = store;
    }

    public static void init(Context context) {
        filesDir = context.getFilesDir().getAbsolutePath();
    }

    /** A new instance on each call; instances of one configuration see the same data. */
    public static Realm getInstance(RealmConfiguration configuration) {
        return new Realm(RealmStore.of(configuration.directory));
    }

    /** Blocks while another instance of the same store is writing. */
    public void beginTransaction() {
        // Reentrant: a nested call on one thread passes; Realm throws IllegalStateException.
        store.writeLock.lock();
    }

    /** Ends the write and tells the listeners of this store (see RealmStore.notifyListeners). */
    public void commitTransaction() {
        store.writeLock.unlock();
        store.notifyListeners();
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(store, this, clazz, null);
    }

    /**
     * Writes outside a transaction pass here; Realm throws.
     */
    public <E extends RealmObject> E createObject(Class<E> clazz) {
        return store.create(clazz);
    }

    /** Copies an unmanaged object graph in, updating rows with the same primary key. */
    public void insertOrUpdate(RealmObject object) {
        store.put(object);
    }

    public void delete(Class<? extends RealmObject> clazz) {
        for (RealmObject row : store.rows(clazz)) {
            store.delete(row);
        }
    }

    public void deleteAll() {
        store.deleteAll();
    }

    public void addChangeListener(RealmChangeListener<Realm> listener) {
        store.addListener(this, listener, this);
    }

    public void removeChangeListener(RealmChangeListener<Realm> listener) {
        store.removeListener(this, listener);
    }

    public boolean isClosed() {
        return closed;
    }

    /** Also drops the listeners of this instance and of the results it made. */
    public void close() {
        closed = true;
        store.removeOwner(this);
    }
}
