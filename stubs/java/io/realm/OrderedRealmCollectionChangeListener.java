/*
 * Stand-in for Realm's io.realm.OrderedRealmCollectionChangeListener: told on the main looper how
 * results changed; the first call after an async query loads has a null change set.
 */
package io.realm;

public interface OrderedRealmCollectionChangeListener<T> {
    void onChange(T t, OrderedCollectionChangeSet changeSet);
}
