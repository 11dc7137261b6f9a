// Stand-in for Realm's io.realm.RealmChangeListener: told after a commit changed what it watches.
package io.realm;

public interface RealmChangeListener<T> {
    void onChange(T element);
}
