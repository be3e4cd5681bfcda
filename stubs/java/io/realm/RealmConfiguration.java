/*
 * Stand-in for Realm's io.realm.RealmConfiguration: the in-memory store keeps no schema on disk, so
 * there is never a migration and the configuration carries nothing.
 */
package io.realm;

public class RealmConfiguration {

    public static class Builder {
        public Builder deleteRealmIfMigrationNeeded() {
            return this;
        }

        public RealmConfiguration build() {
            return new RealmConfiguration();
        }
    }
}
