// Stand-in for Realm's io.realm.RealmMigration. The stand-in keeps nothing on disk, so no
// migration ever runs; the interface is here for the configuration that names one.
package io.realm;

public interface RealmMigration {
    void migrate(DynamicRealm realm, long oldVersion, long newVersion);
}
