/*
 * Stand-in for Realm's io.realm.RealmChangeListener: told on the main looper that results changed.
 */
package io.realm;

public interface RealmChangeListener<T> {
    void onChange(T t);
}
