/*
 * Stand-in for Realm's query (io.realm.RealmQuery): conditions on fields read by name, all of
 * which a row must meet. See Realm.java.
 */
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Pairs each condition with a field name; findAll reads those fields by reflection and keeps rows
 * meeting all.
 */
public class RealmQuery<E extends RealmModel> {

    private interface Condition {
        boolean matches(Object value);
    }

    private final Realm realm;
    private final Class<E> clazz;
    private final List<String> fields = new ArrayList<>();
    private final List<Condition> conditions = new ArrayList<>();

    RealmQuery(Realm realm, Class<E> clazz) {
        this.realm = realm;
        this.clazz = clazz;
    }

    public RealmQuery<E> equalTo(String fieldName, final String value) {
        return add(fieldName, new Condition() {
            @Override
            public boolean matches(Object field) {
                return value == null ? field == null : value.equals(field);
            }
        });
    }

    public RealmQuery<E> equalTo(String fieldName, final Long value) {
        return add(fieldName, new Condition() {
            @Override
            public boolean matches(Object field) {
                return value == null ? field == null : field != null && value == ((Number) field).longValue();
            }
        });
    }

    public RealmQuery<E> isNull(String fieldName) {
        return add(fieldName, new Condition() {
            @Override
            public boolean matches(Object field) {
                return field == null;
            }
        });
    }

    public RealmQuery<E> isNotNull(String fieldName) {
        return add(fieldName, new Condition() {
            @Override
            public boolean matches(Object field) {
                return field != null;
            }
        });
    }

    public RealmResults<E> findAll() {
        List<E> found = new ArrayList<>();
        for (E row : realm.rows(clazz)) {
            if (matches(row)) {
                found.add(row);
            }
        }
        return new RealmResults<>(realm, found);
    }

    public E findFirst() {
        RealmResults<E> found = findAll();
        return found.isEmpty() ? null : found.get(0);
    }

    private RealmQuery<E> add(String fieldName, Condition condition) {
        fields.add(fieldName);
        conditions.add(condition);
        return this;
    }

    private boolean matches(E row) {
        try {
            for (int i = 0; i < fields.size(); i++) {
                // An unknown field name throws only here, and only when the table has rows, unlike
                // Realm, which throws when the condition is added.
                Field field = clazz.getDeclaredField(fields.get(i));
                field.setAccessible(true);
                if (!conditions.get(i).matches(field.get(row))) {
                    return false;
                }
            }
            return true;
        } catch (NoSuchFieldException | IllegalAccessException e) {
            throw new IllegalArgumentException("Invalid field name in " + clazz.getSimpleName(), e);
        }
    }
}
