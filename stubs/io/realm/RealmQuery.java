// Stand-in for Realm's io.realm.RealmQuery: equality filters over the rows of a class in the
// in-memory store, or over the elements of a RealmList; fields are read by reflection.
package io.realm;

import java.util.ArrayList;
import java.util.List;

/**
 * Only string equality on reflected fields, unlike Realm's many predicates; an unknown field
 * throws in run, not in equalTo.
 */
public class RealmQuery<E extends RealmObject> {

    final RealmStore store;
    final Realm realm;
    private final Class<E> clazz;
    private final List<E> list;
    private final List<String> fields = new ArrayList<>();
    private final List<String> values = new ArrayList<>();

    RealmQuery(RealmStore store, Realm realm, Class<E> clazz, List<E> list) {
        this.store = store;
        this.realm = realm;
        this.clazz = clazz;
        this.list = list;
    }

    public RealmQuery<E> equalTo(String field, String value) {
        fields.add(field);
        values.add(value);
        return this;
    }

    public E findFirst() {
        List<E> found = run();
        return found.isEmpty() ? null : found.get(0);
    }

    public RealmResults<E> findAll() {
        return new RealmResults<>(this);
    }

    List<E> run() {
        List<E> found = new ArrayList<>();
        for (E e : list != null ? new ArrayList<>(list) : store.rows(clazz)) {
            boolean match = true;
            for (int i = 0; i < fields.size() && match; i++) {
                Object a = RealmStore.read(e, fields.get(i));
                match = a == null ? values.get(i) == null : a.equals(values.get(i));
            }
            if (match) {
                found.add(e);
            }
        }
        return found;
    }
}
