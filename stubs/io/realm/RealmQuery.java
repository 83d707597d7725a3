// Stands in for Realm's io.realm.RealmQuery (see Realm.java in this folder): conditions on a
// field, named as in the model class, are applied to the objects of the in-memory store.
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class RealmQuery<E extends RealmModel> {

    private interface Condition {
        boolean matches(Object value);
    }

    private final Realm realm;
    private final Class<E> clazz;
    private final List<String> fieldNames = new ArrayList<>();
    private final List<Condition> conditions = new ArrayList<>();

    RealmQuery(Realm realm, Class<E> clazz) {
        this.realm = realm;
        this.clazz = clazz;
    }

    public RealmQuery<E> lessThan(String fieldName, long value) {
        // A missing field fails here only when findAll runs, unlike Realm, which rejects it as
        // soon as the condition is added.
        fieldNames.add(fieldName);
        conditions.add(v -> v != null && ((Number) v).longValue() < value);
        return this;
    }

    /**
     * Both bounds are included.
     */
    public RealmQuery<E> between(String fieldName, long from, long to) {
        fieldNames.add(fieldName);
        conditions.add(v -> v != null && ((Number) v).longValue() >= from && ((Number) v).longValue() <= to);
        return this;
    }

    public RealmResults<E> findAll() {
        List<E> matches = new ArrayList<>();
        for (E object : realm.objectsOf(clazz)) {
            if (matches(object)) {
                matches.add(object);
            }
        }
        // These results are a copy taken now, unlike Realm's, which are live and follow later
        // changes to the store.
        return new RealmResults<>(realm, matches);
    }

    public E findFirst() {
        RealmResults<E> results = findAll();
        return results.isEmpty() ? null : results.get(0);
    }

    private boolean matches(E object) {
        for (int i = 0; i < conditions.size(); i++) {
            if (!conditions.get(i).matches(readField(object, fieldNames.get(i)))) {
                return false;
            }
        }
        return true;
    }

    private static Object readField(Object object, String fieldName) {
        for (Class<?> c = object.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(fieldName);
                field.setAccessible(true);
                return field.get(object);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalArgumentException("Invalid query: field '" + fieldName + "' does not exist in class " + object.getClass().getSimpleName());
    }
}
