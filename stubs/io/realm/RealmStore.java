// Part of the stand-in for Realm (io.realm): the in-memory data of one configuration. A row is the
// stored model object itself; links are RealmObject fields and managed RealmLists of rows.
package io.realm;

import android.os.Handler;
import android.os.Looper;

import io.realm.annotations.PrimaryKey;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

final class RealmStore {

    private static final Map<String, RealmStore> STORES = new ConcurrentHashMap<>();
    private static final Map<Class<?>, List<Field>> FIELDS = new ConcurrentHashMap<>();

    final ReentrantLock writeLock = new ReentrantLock();
    private final Map<Class<?>, List<RealmObject>> tables = new LinkedHashMap<>();
    private final List<Registration> registrations = new ArrayList<>();

    /** A listener, what it watches, the looper of the thread that registered it. */
    private static final class Registration {
        Object target;
        RealmChangeListener<Object> listener;
        Realm owner;
        Looper looper;
        Object last;
    }

    static RealmStore of(String directory) {
        return STORES.computeIfAbsent(directory, d -> new RealmStore());
    }

    // ---- reflection ----

    /** The persisted fields of a model class: its non-static fields below RealmObject. */
    static List<Field> fields(Class<?> clazz) {
        List<Field> cached = FIELDS.get(clazz);
        if (cached == null) {
            cached = new ArrayList<>();
            for (Class<?> c = clazz; c != RealmObject.class && c != Object.class; c = c.getSuperclass()) {
                for (Field f : c.getDeclaredFields()) {
                    // Transient fields and fields marked @Ignore are kept here too; Realm leaves
                    // both out.
                    if (!Modifier.isStatic(f.getModifiers())) {
                        f.setAccessible(true);
                        cached.add(f);
                    }
                }
            }
            FIELDS.put(clazz, cached);
        }
        return cached;
    }

    static Object get(Field f, Object o) {
        try {
            return f.get(o);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void set(Field f, Object o, Object value) {
        try {
            f.set(o, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    static Object read(Object o, String name) {
        for (Field f : fields(o.getClass())) {
            if (f.getName().equals(name)) {
                return get(f, o);
            }
        }
        throw new IllegalArgumentException("No field '" + name + "' in " + o.getClass().getName());
    }

    // ---- rows ----

    private List<RealmObject> table(Class<?> clazz) {
        return tables.computeIfAbsent(clazz, c -> new ArrayList<>());
    }

    @SuppressWarnings("unchecked")
    synchronized <E extends RealmObject> List<E> rows(Class<E> clazz) {
        return new ArrayList<>((List<E>) table(clazz));
    }

    private RealmObject newRow(Class<?> clazz) {
        try {
            java.lang.reflect.Constructor<?> c = clazz.getDeclaredConstructor();
            c.setAccessible(true);
            RealmObject row = (RealmObject) c.newInstance();
            row.store = this;
            table(clazz).add(row);
            return row;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A new empty row; its list fields are empty managed lists. */
    @SuppressWarnings("unchecked")
    synchronized <E extends RealmObject> E create(Class<E> clazz) {
        RealmObject row = newRow(clazz);
        copyFields(row, row, new IdentityHashMap<RealmObject, RealmObject>());
        return (E) row;
    }

    synchronized RealmObject put(RealmObject object) {
        return put(object, new IdentityHashMap<RealmObject, RealmObject>());
    }

    /**
     * insertOrUpdate of one object: a row of this store stays as it is (only the unmanaged objects
     * newly reachable from it are stored); an unmanaged object updates the row with its primary key,
     * else becomes a new row. done maps each visited object to its row.
     */
    private RealmObject put(RealmObject object, IdentityHashMap<RealmObject, RealmObject> done) {
        if (object == null) {
            return null;
        }
        RealmObject row = done.get(object);
        if (row != null) {
            return row;
        }
        if (object.store == this) {
            done.put(object, object);
            if (!object.deleted) {
                copyFields(object, object, done);
            }
            return object;
        }
        Field key = null;
        for (Field f : fields(object.getClass())) {
            if (f.isAnnotationPresent(PrimaryKey.class)) {
                key = f;
            }
        }
        if (key != null) {
            Object value = get(key, object);
            for (RealmObject r : table(object.getClass())) {
                Object v = get(key, r);
                if (v == null ? value == null : v.equals(value)) {
                    row = r;
                    break;
                }
            }
        }
        if (row == null) {
            row = newRow(object.getClass());
        }
        done.put(object, row);
        copyFields(object, row, done);
        return row;
    }

    /** Sets row's fields from source's; linked objects are stored, lists become managed lists. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private void copyFields(RealmObject source, RealmObject row, IdentityHashMap<RealmObject, RealmObject> done) {
        for (Field f : fields(source.getClass())) {
            Object value = get(f, source);
            if (value instanceof RealmObject) {
                value = put((RealmObject) value, done);
            } else if (RealmList.class.isAssignableFrom(f.getType())) {
                RealmList list = (RealmList) get(f, row);
                if (list == null || list.store != this) {
                    list = new RealmList();
                    list.store = this;
                }
                List<RealmObject> elements = value == null
                        ? new ArrayList<RealmObject>() : new ArrayList<RealmObject>((List) value);
                list.items.clear();
                for (RealmObject e : elements) {
                    list.items.add(put(e, done));
                }
                value = list;
            }
            set(f, row, value);
        }
    }

    /** Removes the row, and its links from every list and object field of the store. */
    synchronized void delete(RealmObject row) {
        if (row.store != this || row.deleted) {
            return;
        }
        table(row.getClass()).removeIf(r -> r == row);
        row.deleted = true;
        for (List<RealmObject> t : tables.values()) {
            for (RealmObject r : t) {
                for (Field f : fields(r.getClass())) {
                    Object value = get(f, r);
                    if (value instanceof RealmList) {
                        ((RealmList<?>) value).items.removeIf(e -> e == row);
                    } else if (value == row) {
                        set(f, r, null);
                    }
                }
            }
        }
    }

    synchronized void deleteAll() {
        for (List<RealmObject> t : tables.values()) {
            for (RealmObject r : t) {
                r.deleted = true;
            }
            t.clear();
        }
    }

    // ---- listeners ----

    @SuppressWarnings("unchecked")
    synchronized void addListener(Object target, RealmChangeListener<?> listener, Realm owner) {
        Registration r = new Registration();
        r.target = target;
        r.listener = (RealmChangeListener<Object>) listener;
        r.owner = owner;
        // A thread with no Looper is accepted here and its listener runs on the committing thread;
        // Realm throws IllegalStateException when a listener is added on such a thread.
        r.looper = Looper.myLooper();
        r.last = target instanceof Realm ? null : snapshot(target, new IdentityHashMap<Object, Integer>());
        registrations.add(r);
    }

    synchronized void removeListener(Object target, RealmChangeListener<?> listener) {
        registrations.removeIf(r -> r.target == target && r.listener == listener);
    }

    synchronized void removeOwner(Realm owner) {
        registrations.removeIf(r -> r.owner == owner);
    }

    /**
     * After a commit: every Realm listener of the store is told, object and results listeners only
     * when what they watch differs from when they were last told (deleted objects are skipped).
     * A listener registered on a thread with a Looper is called through a Handler on that looper,
     * otherwise at once on the committing thread.
     */
    void notifyListeners() {
        List<Registration> due = new ArrayList<>();
        synchronized (this) {
            for (Registration r : registrations) {
                if (r.target instanceof Realm) {
                    due.add(r);
                } else if (!(r.target instanceof RealmObject) || ((RealmObject) r.target).isValid()) {
                    Object now = snapshot(r.target, new IdentityHashMap<Object, Integer>());
                    if (!now.equals(r.last)) {
                        r.last = now;
                        due.add(r);
                    }
                }
            }
        }
        for (final Registration r : due) {
            Runnable call = new Runnable() {
                @Override
                public void run() {
                    synchronized (RealmStore.this) {
                        if (!registrations.contains(r)) {
                            return;
                        }
                    }
                    r.listener.onChange(r.target);
                }
            };
            if (r.looper == null) {
                call.run();
            } else {
                new Handler(r.looper).post(call);
            }
        }
    }

    /** The values of an object or list, followed through links; a row seen before is named by its order. */
    private static Object snapshot(Object o, IdentityHashMap<Object, Integer> seen) {
        if (o instanceof RealmObject) {
            Integer index = seen.get(o);
            if (index != null) {
                return "row#" + index;
            }
            seen.put(o, seen.size());
            List<Object> values = new ArrayList<>();
            for (Field f : fields(o.getClass())) {
                values.add(snapshot(get(f, o), seen));
            }
            return values;
        }
        if (o instanceof List) {
            List<Object> values = new ArrayList<>();
            for (Object e : (List<?>) o) {
                values.add(snapshot(e, seen));
            }
            return values;
        }
        return o;
    }
}
