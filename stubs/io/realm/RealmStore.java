// Part of the Realm stand-in (io.realm): the in-memory rows of one database file, held as detached
// copies, one list per model class, replaced by primary key.
package io.realm;

import io.realm.annotations.Ignore;
import io.realm.annotations.PrimaryKey;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/** All access goes through synchronized methods; a transaction holds the lock from start to end. */
final class RealmStore {
    private static final Map<String, RealmStore> STORES = new HashMap<>();

    /** Field types Realm stores as values; other fields that are no model are not stored. */
    private static final Set<Class<?>> VALUE_TYPES = new HashSet<>(Arrays.asList(
            String.class, Boolean.class, Byte.class, Short.class, Integer.class, Long.class,
            Float.class, Double.class, Date.class, byte[].class));

    private final Map<Class<?>, List<Object>> rows = new HashMap<>();

    static RealmStore forPath(String path) {
        synchronized (STORES) {
            RealmStore store = STORES.get(path);
            if (store == null) {
                store = new RealmStore();
                STORES.put(path, store);
            }
            return store;
        }
    }

    synchronized void upsert(Object model) {
        Object row = copy(model);
        List<Object> list = table(row.getClass());
        Field key = primaryKey(row.getClass());
        if (key != null) {
            Object id = read(key, row);
            for (int i = 0; i < list.size(); i++) {
                if (Objects.equals(id, read(key, list.get(i)))) {
                    list.set(i, row);
                    return;
                }
            }
        }
        list.add(row);
    }

    /** The stored rows of the class whose fields equal the given values, in insertion order. */
    synchronized <E> List<E> select(Class<E> clazz, List<Field> fields, List<Object> values) {
        List<E> result = new ArrayList<>();
        for (Object row : table(clazz)) {
            boolean match = true;
            for (int i = 0; i < fields.size() && match; i++) {
                match = Objects.equals(values.get(i), read(fields.get(i), row));
            }
            if (match) {
                // The stored row itself is returned, so setting its fields changes the store
                // outside any transaction, where Realm throws.
                result.add(clazz.cast(row));
            }
        }
        return result;
    }

    synchronized boolean remove(Class<?> clazz, List<?> stored) {
        boolean removed = false;
        for (Object row : stored) {
            // Matches by identity, so a row that an upsert has replaced since the query stays,
            // where Realm's live results would delete it.
            removed |= table(clazz).removeIf(r -> r == row);
        }
        return removed;
    }

    synchronized void clear() {
        rows.clear();
    }

    private List<Object> table(Class<?> clazz) {
        List<Object> list = rows.get(clazz);
        if (list == null) {
            list = new ArrayList<>();
            rows.put(clazz, list);
        }
        return list;
    }

    /**
     * A detached copy holding the stored fields only: values, byte arrays (cloned) and linked
     * models (copied the same way). Static, transient and @Ignore fields keep the constructor's
     * value.
     */
    @SuppressWarnings("unchecked")
    static <E> E copy(E source) {
        Class<?> clazz = source.getClass();
        try {
            Constructor<?> constructor = clazz.getDeclaredConstructor();
            constructor.setAccessible(true);
            Object target = constructor.newInstance();
            for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
                for (Field f : c.getDeclaredFields()) {
                    int modifiers = f.getModifiers();
                    if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers)
                            || f.isAnnotationPresent(Ignore.class)) {
                        continue;
                    }
                    Class<?> type = f.getType();
                    boolean model = RealmModel.class.isAssignableFrom(type);
                    // Realm also stores RealmList, ObjectId and Decimal128 fields; this stub skips
                    // them, so copies keep the constructor's value there.
                    if (!model && !type.isPrimitive() && !VALUE_TYPES.contains(type)) {
                        continue;
                    }
                    f.setAccessible(true);
                    Object value = f.get(source);
                    if (value instanceof byte[]) {
                        value = ((byte[]) value).clone();
                    } else if (model && value != null) {
                        value = copy(value);
                    }
                    f.set(target, value);
                }
            }
            return (E) target;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot copy " + clazz.getName(), e);
        }
    }

    private static Field primaryKey(Class<?> clazz) {
        for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (f.isAnnotationPresent(PrimaryKey.class)) {
                    f.setAccessible(true);
                    return f;
                }
            }
        }
        return null;
    }

    /** The stored field of that name, as a query names it. */
    static Field field(Class<?> clazz, String name) {
        for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                // A dotted link path such as owner.name finds no field here and throws, where
                // Realm follows the link.
                if (f.getName().equals(name) && !f.isAnnotationPresent(Ignore.class)) {
                    f.setAccessible(true);
                    return f;
                }
            }
        }
        throw new IllegalArgumentException(
                "Invalid query: field '" + name + "' not found in class '" + clazz.getSimpleName() + "'.");
    }

    private static Object read(Field field, Object row) {
        try {
            return field.get(row);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
