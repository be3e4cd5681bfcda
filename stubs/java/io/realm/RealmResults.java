/*
 * Stand-in for Realm's io.realm.RealmResults: a live list of a query's matches in the in-memory
 * store (re-run on each read, so writes show at once, inside a transaction too; iterators walk a
 * snapshot). After each commit its listeners hear, on the main looper, of insertions, deletions
 * and modified objects.
 */
package io.realm;

import java.lang.reflect.Field;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class RealmResults<E> extends AbstractList<E> {

    private final Realm realm;
    private final RealmQuery<E> query;
    private final Field sortField;
    private final Sort sortOrder;
    private boolean loaded;
    private final List<Object> listeners = new ArrayList<>();
    /** The matches the listeners last heard of. */
    private List<E> reported = Collections.emptyList();

    RealmResults(Realm realm, RealmQuery<E> query, Field sortField, Sort sortOrder, boolean loaded) {
        this.realm = realm;
        this.query = query;
        this.sortField = sortField;
        this.sortOrder = sortOrder;
        this.loaded = loaded;
    }

    @Override
    public E get(int location) {
        return matches().get(location);
    }

    @Override
    public int size() {
        return matches().size();
    }

    @Override
    public Iterator<E> iterator() {
        return Collections.unmodifiableList(matches()).iterator();
    }

    public RealmQuery<E> where() {
        return query.where(this);
    }

    /**
     * A null listener is stored like any other in this stub, whereas Realm throws
     * IllegalArgumentException for a null listener.
     */
    public void addChangeListener(RealmChangeListener<RealmResults<E>> listener) {
        addListener(listener);
    }

    public void addChangeListener(OrderedRealmCollectionChangeListener<RealmResults<E>> listener) {
        addListener(listener);
    }

    public void removeChangeListener(RealmChangeListener<RealmResults<E>> listener) {
        removeListener(listener);
    }

    public void removeChangeListener(OrderedRealmCollectionChangeListener<RealmResults<E>> listener) {
        removeListener(listener);
    }

    public void removeAllChangeListeners() {
        listeners.clear();
        unobserve();
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    List<E> matches() {
        if (!loaded) {
            return Collections.emptyList();
        }
        List<E> matches = query.matches();
        if (sortField != null) {
            matches.sort((a, b) -> {
                Comparable x = (Comparable) Realm.get(sortField, a);
                Comparable y = (Comparable) Realm.get(sortField, b);
                int order = x == null ? (y == null ? 0 : -1) : (y == null ? 1 : x.compareTo(y));
                return sortOrder == Sort.DESCENDING ? -order : order;
            });
        }
        return matches;
    }

    /** Run on the main looper for an async query: fills the results and calls every listener. */
    void load() {
        loaded = true;
        reported = matches();
        notifyListeners(null);
    }

    /** Told by the store after each commit, with the objects whose fields the commit changed. */
    void committed(Set<Object> modified) {
        if (!loaded) {
            return;
        }
        List<E> now = matches();
        Set<Object> old = identitySet(reported);
        Set<Object> current = identitySet(now);
        boolean deleted = !current.containsAll(old);
        List<Integer> insertions = new ArrayList<>();
        List<Integer> changes = new ArrayList<>();
        for (int i = 0; i < now.size(); i++) {
            if (!old.contains(now.get(i))) {
                insertions.add(i);
            } else if (modified.contains(now.get(i))) {
                changes.add(i);
            }
        }
        if (!deleted && insertions.isEmpty() && changes.isEmpty()) {
            return;
        }
        reported = now;
        // Deletions here only cause the notification: the change set gets no deletion indices,
        // only insertions and modifications, whereas Realm's change set reports the deleted
        // positions too.
        OrderedCollectionChangeSet changeSet = new OrderedCollectionChangeSet(toArray(insertions), toArray(changes));
        realm.post(() -> notifyListeners(changeSet));
    }

    @SuppressWarnings("unchecked")
    private void notifyListeners(OrderedCollectionChangeSet changeSet) {
        for (Object listener : new ArrayList<>(listeners)) {
            if (!listeners.contains(listener)) {
                continue; // removed by a listener called before it
            }
            if (listener instanceof RealmChangeListener) {
                ((RealmChangeListener<RealmResults<E>>) listener).onChange(this);
            } else {
                ((OrderedRealmCollectionChangeListener<RealmResults<E>>) listener).onChange(this, changeSet);
            }
        }
    }

    private void addListener(Object listener) {
        if (listeners.isEmpty()) {
            reported = matches();
            realm.observed.add(this);
        }
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    private void removeListener(Object listener) {
        listeners.remove(listener);
        if (listeners.isEmpty()) {
            unobserve();
        }
    }

    /** Found by identity: the list equality of AbstractList would match other results. */
    private void unobserve() {
        for (int i = 0; i < realm.observed.size(); i++) {
            if (realm.observed.get(i) == this) {
                realm.observed.remove(i);
                return;
            }
        }
    }

    private static Set<Object> identitySet(List<?> objects) {
        Set<Object> set = Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>());
        set.addAll(objects);
        return set;
    }

    private static int[] toArray(List<Integer> indices) {
        int[] array = new int[indices.size()];
        for (int i = 0; i < array.length; i++) {
            array[i] = indices.get(i);
        }
        return array;
    }
}
