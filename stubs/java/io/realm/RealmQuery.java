/*
 * Stand-in for Realm's io.realm.RealmQuery: conditions on a model's declared fields (private ones
 * included), tested against the objects of the in-memory store or of earlier results.
 */
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

public class RealmQuery<E> {

    private interface Condition {
        boolean test(Object value);
    }

    private final Realm realm;
    private final Class<E> clazz;
    /** The results this query narrows; null for all stored objects of the class. */
    private final RealmResults<E> base;
    private final List<Field> fields = new ArrayList<>();
    private final List<Condition> conditions = new ArrayList<>();

    RealmQuery(Realm realm, Class<E> clazz, RealmResults<E> base) {
        this.realm = realm;
        this.clazz = clazz;
        this.base = base;
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        // A String condition on a field of another type simply never matches in this stub, whereas
        // Realm rejects such a query with an IllegalArgumentException.
        return add(fieldName, v -> Objects.equals(v, value));
    }

    public RealmQuery<E> equalTo(String fieldName, Integer value) {
        return add(fieldName, v -> value == null ? v == null : v instanceof Number && ((Number) v).longValue() == value);
    }

    public RealmQuery<E> equalTo(String fieldName, Long value) {
        return add(fieldName, v -> value == null ? v == null : v instanceof Number && ((Number) v).longValue() == value);
    }

    public RealmQuery<E> isNull(String fieldName) {
        return add(fieldName, v -> v == null);
    }

    public RealmQuery<E> isNotNull(String fieldName) {
        return add(fieldName, v -> v != null);
    }

    /** Both ends included. */
    public RealmQuery<E> between(String fieldName, Date from, Date to) {
        return add(fieldName, v -> v != null && !((Date) v).before(from) && !((Date) v).after(to));
    }

    public RealmQuery<E> greaterThan(String fieldName, Date value) {
        return add(fieldName, v -> v != null && ((Date) v).after(value));
    }

    public RealmResults<E> findAll() {
        return new RealmResults<>(realm, this, null, null, true);
    }

    /** Empty until the main looper runs the load, which calls the listeners. */
    public RealmResults<E> findAllAsync() {
        // The load is handed to realm.post and the query runs when that posted task runs, whereas
        // Realm runs an async query on a background worker thread.
        return load(new RealmResults<>(realm, this, null, null, false));
    }

    public RealmResults<E> findAllSortedAsync(String fieldName, Sort sortOrder) {
        return load(new RealmResults<>(realm, this, Realm.field(clazz, fieldName), sortOrder, false));
    }

    public E findFirst() {
        List<E> matches = matches();
        return matches.isEmpty() ? null : matches.get(0);
    }

    RealmQuery<E> where(RealmResults<E> results) {
        return new RealmQuery<>(realm, clazz, results);
    }

    /** The objects meeting every condition, in store (or base results) order. */
    @SuppressWarnings("unchecked")
    List<E> matches() {
        List<E> matches = new ArrayList<>();
        for (Object object : base != null ? base.matches() : realm.table(clazz)) {
            boolean match = true;
            for (int i = 0; match && i < conditions.size(); i++) {
                match = conditions.get(i).test(Realm.get(fields.get(i), object));
            }
            if (match) {
                matches.add((E) object);
            }
        }
        return matches;
    }

    private RealmResults<E> load(RealmResults<E> results) {
        realm.post(results::load);
        return results;
    }

    private RealmQuery<E> add(String fieldName, Condition condition) {
        fields.add(Realm.field(clazz, fieldName));
        conditions.add(condition);
        return this;
    }
}
