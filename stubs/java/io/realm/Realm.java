/*
 * Stand-in for Realm's io.realm.Realm: an in-memory object store, one per process. Managed objects
 * are the model instances it holds. A transaction commits by comparing every managed object's
 * field values with those of the last commit, rolls back to them when its block throws, and then
 * has live results tell their listeners on the main looper.
 */
package io.realm;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import io.realm.annotations.PrimaryKey;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class Realm {

    public interface Transaction {
        void execute(Realm realm);
    }

    static final Realm STORE = new Realm();

    private static final Map<Class<?>, List<Field>> FIELDS = new HashMap<>();

    private final Map<Class<?>, List<Object>> tables = new HashMap<>();
    private final Set<Object> managed = Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>());
    /** Field values of each managed object at the last commit. */
    private final Map<Object, Object[]> committed = new IdentityHashMap<>();
    /** Objects rewritten by copyToRealmOrUpdate in the open transaction, changed or not. */
    private final Set<Object> updated = Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>());
    /** Results with listeners; told of each commit. */
    final List<RealmResults<?>> observed = new ArrayList<>();
    /** The tables as they were when the open transaction began; null outside a transaction. */
    private Map<Class<?>, List<Object>> before;
    private Handler mainHandler;

    private Realm() {
    }

    /** Nothing to set up: the store lives in memory. */
    public static void init(Context context) {
    }

    /**
     * The configuration is ignored and every call returns the one process-wide store, whereas
     * Realm opens the database the configuration describes, with instances confined to their
     * thread.
     */
    public static Realm getInstance(RealmConfiguration configuration) {
        return STORE;
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(this, clazz, null);
    }

    /**
     * A nested call is not rejected here, whereas Realm throws when a transaction is already open;
     * the inner call would replace the snapshot the outer one rolls back to.
     */
    public void executeTransaction(Transaction transaction) {
        before = new HashMap<>();
        for (Map.Entry<Class<?>, List<Object>> table : tables.entrySet()) {
            before.put(table.getKey(), new ArrayList<>(table.getValue()));
        }
        try {
            transaction.execute(this);
        } catch (Throwable e) {
            rollBack();
            throw e;
        }
        commit();
    }

    /** Runs the block at once; an error reaches the main looper, as Realm's does without onError. */
    public void executeTransactionAsync(Transaction transaction) {
        try {
            executeTransaction(transaction);
        } catch (Throwable e) {
            post(() -> {
                throw new RuntimeException("Async transaction failed", e);
            });
        }
    }

    /**
     * No primary-key check is made here, unlike Realm, which refuses this call for a class with a
     * primary key and expects the key value to be passed to createObject.
     */
    public <E extends RealmObject> E createObject(Class<E> clazz) {
        checkInTransaction();
        E object = newInstance(clazz);
        add(object);
        return object;
    }

    public <E extends RealmObject> E copyToRealm(E object) {
        checkInTransaction();
        if (managed.contains(object)) {
            return object;
        }
        Field primaryKey = primaryKey(object.getClass());
        if (primaryKey != null && find(object.getClass(), primaryKey, get(primaryKey, object)) != null) {
            throw new IllegalArgumentException("Primary key value already exists: " + get(primaryKey, object));
        }
        E copy = copyFromRealm(object);
        add(copy);
        return copy;
    }

    public <E extends RealmObject> E copyToRealmOrUpdate(E object) {
        checkInTransaction();
        if (managed.contains(object)) {
            return object;
        }
        Field primaryKey = primaryKey(object.getClass());
        if (primaryKey == null) {
            throw new IllegalArgumentException(object.getClass().getSimpleName() + " has no primary key");
        }
        @SuppressWarnings("unchecked")
        E stored = (E) find(object.getClass(), primaryKey, get(primaryKey, object));
        if (stored == null) {
            return copyToRealm(object);
        }
        setValues(stored, values(object));
        updated.add(stored);
        return stored;
    }

    /** A detached copy. */
    @SuppressWarnings("unchecked")
    public <E extends RealmObject> E copyFromRealm(E object) {
        // Any object is accepted, managed or not, and only its own field values are copied, so
        // linked objects stay shared; Realm rejects an unmanaged object and copies linked objects
        // as well.
        E copy = (E) newInstance(object.getClass());
        setValues(copy, values(object));
        return copy;
    }

    void delete(RealmObject object) {
        checkInTransaction();
        if (!managed.remove(object)) {
            throw new IllegalArgumentException("Object not managed by Realm, so it cannot be removed.");
        }
        List<Object> table = tables.get(object.getClass());
        for (int i = 0; i < table.size(); i++) {
            if (table.get(i) == object) {
                table.remove(i);
                break;
            }
        }
    }

    /** The stored objects of a class, in the order they were added. */
    List<Object> table(Class<?> clazz) {
        List<Object> table = tables.get(clazz);
        return table == null ? Collections.emptyList() : table;
    }

    void post(Runnable runnable) {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        mainHandler.post(runnable);
    }

    private void checkInTransaction() {
        if (before == null) {
            throw new IllegalStateException("Changing Realm data can only be done from inside a transaction.");
        }
    }

    private void add(Object object) {
        List<Object> table = tables.get(object.getClass());
        if (table == null) {
            table = new ArrayList<>();
            tables.put(object.getClass(), table);
        }
        table.add(object);
        managed.add(object);
    }

    private Object find(Class<?> clazz, Field field, Object value) {
        for (Object object : table(clazz)) {
            if (Objects.equals(get(field, object), value)) {
                return object;
            }
        }
        return null;
    }

    private void commit() {
        before = null;
        Set<Object> modified = Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>());
        committed.keySet().retainAll(managed);
        for (Object object : managed) {
            Object[] now = values(object);
            Object[] then = committed.put(object, now);
            if (then != null && (updated.contains(object) || !Arrays.deepEquals(then, now))) {
                modified.add(object);
            }
        }
        updated.clear();
        for (RealmResults<?> results : new ArrayList<>(observed)) {
            results.committed(modified);
        }
    }

    private void rollBack() {
        updated.clear();
        tables.clear();
        tables.putAll(before);
        before = null;
        managed.clear();
        for (List<Object> table : tables.values()) {
            managed.addAll(table);
        }
        for (Object object : managed) {
            setValues(object, committed.get(object));
        }
    }

    /** The model's own fields (private ones included), declared below RealmObject. */
    static List<Field> fields(Class<?> clazz) {
        List<Field> fields = FIELDS.get(clazz);
        if (fields == null) {
            fields = new ArrayList<>();
            for (Class<?> c = clazz; c != RealmObject.class && c != Object.class; c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    if (!Modifier.isStatic(field.getModifiers()) && !field.isSynthetic()) {
                        field.setAccessible(true);
                        fields.add(field);
                    }
                }
            }
            FIELDS.put(clazz, fields);
        }
        return fields;
    }

    static Field field(Class<?> clazz, String name) {
        for (Field field : fields(clazz)) {
            if (field.getName().equals(name)) {
                return field;
            }
        }
        throw new IllegalArgumentException("Invalid field name: '" + name + "' in " + clazz.getSimpleName());
    }

    static Object get(Field field, Object object) {
        try {
            return field.get(object);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    private static Field primaryKey(Class<?> clazz) {
        for (Field field : fields(clazz)) {
            if (field.isAnnotationPresent(PrimaryKey.class)) {
                return field;
            }
        }
        return null;
    }

    private static Object[] values(Object object) {
        List<Field> fields = fields(object.getClass());
        Object[] values = new Object[fields.size()];
        for (int i = 0; i < values.length; i++) {
            values[i] = copy(get(fields.get(i), object));
        }
        return values;
    }

    private static void setValues(Object object, Object[] values) {
        List<Field> fields = fields(object.getClass());
        try {
            for (int i = 0; i < values.length; i++) {
                fields.get(i).set(object, copy(values[i]));
            }
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    /** Stored values are not shared with the objects they came from. */
    private static Object copy(Object value) {
        if (value instanceof Date) {
            return new Date(((Date) value).getTime());
        }
        if (value instanceof byte[]) {
            return ((byte[]) value).clone();
        }
        return value;
    }

    private static <E> E newInstance(Class<E> clazz) {
        try {
            Constructor<E> constructor = clazz.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }
}
