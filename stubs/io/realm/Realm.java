/*
 * Stand-in for Realm (io.realm). Realm's core is native code built for Android devices only and
 * cannot load on the JVM that Robolectric runs, so this is a small in-memory store with the members
 * that the app calls. It lives as long as the process; one write transaction runs at a time, across
 * all threads, and data changes outside a transaction throw as Realm's do. As in Realm, each
 * getDefaultInstance on a thread needs its close; after the last one the thread may not use it.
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
    private final ThreadLocal<int[]> opened = ThreadLocal.withInitial(() -> new int[1]);
    /** The tables as they stood when the write transaction began, for cancelTransaction. */
    private Map<Class<?>, List<Object>> before;

    /**
     * Opens the store of a newly started process, which holds nothing yet.
     */
    public static void init(Context context) {
        synchronized (DEFAULT.tables) {
            DEFAULT.tables.clear();
        }
    }

    public static Realm getDefaultInstance() {
        DEFAULT.opened.get()[0]++;
        return DEFAULT;
    }

    /**
     * The last close on a thread cancels a write transaction that it left open.
     */
    public void close() {
        if (opened.get()[0] > 0 && --opened.get()[0] == 0 && isInTransaction()) {
            cancelTransaction();
        }
    }

    /**
     * Blocks while another thread writes.
     */
    public void beginTransaction() {
        checkOpen();
        writeLock.lock();
        synchronized (tables) {
            before = new HashMap<>();
            for (Map.Entry<Class<?>, List<Object>> table : tables.entrySet()) {
                before.put(table.getKey(), new ArrayList<>(table.getValue()));
            }
        }
    }

    public void commitTransaction() {
        checkInTransaction();
        writeLock.unlock();
    }

    /**
     * Takes back the rows that the transaction created or deleted.
     */
    public void cancelTransaction() {
        checkInTransaction();
        synchronized (tables) {
            tables.clear();
            tables.putAll(before);
        }
        writeLock.unlock();
    }

    public boolean isInTransaction() {
        return writeLock.isHeldByCurrentThread();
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
        checkOpen();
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

    private void checkOpen() {
        if (opened.get()[0] == 0) {
            throw new IllegalStateException("This Realm instance has already been closed, making it unusable.");
        }
    }

    private void checkInTransaction() {
        if (!isInTransaction()) {
            throw new IllegalStateException("Changing Realm data can only be done from inside a transaction.");
        }
    }
}
