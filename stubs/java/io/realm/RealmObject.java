/*
 * Stand-in for Realm's io.realm.RealmObject: base class of the models; a model instance is
 * managed while the in-memory store (io.realm.Realm) holds it.
 */
package io.realm;

public abstract class RealmObject {
    public final void deleteFromRealm() {
        Realm.STORE.delete(this);
    }
}
