/*
 * Stand-in for Realm (io.realm). Realm's core is native code built for Android devices only and
 * cannot load on the JVM that Robolectric runs, so this is a small in-memory store with the members
 * that the app calls. It lives as long as the process; one write transaction runs at a time, across
 * all threads, and data changes outside a transaction throw as Realm's do.
 */
package io.realm;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

public class Realm {

    private static final Realm DEFAULT = new Realm();

    private final ReentrantLock writeLock = new ReentrantLock();
    private final Map<Class<?>, List<Object>> tables = new HashMap<>();

    /**
     * Opens the store of a newly started process, which holds nothing yet.
     */
    public static void init(Context context) {
        synchronized (DEFAULT.tables) {
            DEFAULT.tables.clear();
        }
    }

    public static Realm getDefaultInstance() {
        return DEFAULT;
    }

    /**
     * Blocks while another thread writes.
     */
    public void beginTransaction() {
        writeLock.lock();
    }

    public void commitTransaction() {
        checkInTransaction();
        writeLock.unlock();
    }

    public <E extends RealmModel> E createObject(Class<E> clazz) {
        checkInTransaction();
        try {
            E object = clazz.newInstance();
            synchronized (tables) {
                table(clazz).add(object);
            }
            return object;
        } catch (InstantiationException | IllegalAccessException e) {
            throw new IllegalArgumentException(clazz + " has no public no-argument constructor", e);
        }
    }

    public <E extends RealmModel> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(this, clazz);
    }

    /**
     * A copy of the table's rows, in insertion order.
     */
    @SuppressWarnings("unchecked")
    <E> List<E> rows(Class<E> clazz) {
        synchronized (tables) {
            return new ArrayList<>((List<E>) table(clazz));
        }
    }

    void delete(Object row) {
        checkInTransaction();
        synchronized (tables) {
            List<Object> table = table(row.getClass());
            for (int i = 0; i < table.size(); i++) {
                if (table.get(i) == row) {
                    table.remove(i);
                    return;
                }
            }
        }
    }

    private List<Object> table(Class<?> clazz) {
        List<Object> table = tables.get(clazz);
        if (table == null) {
            table = new ArrayList<>();
            tables.put(clazz, table);
        }
        return table;
    }

    private void checkInTransaction() {
        if (!writeLock.isHeldByCurrentThread()) {
            throw new IllegalStateException("Changing Realm data can only be done from inside a transaction.");
        }
    }
}
