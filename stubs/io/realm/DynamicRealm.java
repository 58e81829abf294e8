// Stand-in for Realm's io.realm.DynamicRealm, the schema-less view handed to a migration. Type only:
// the in-memory stand-in never migrates, so no instance is ever made.
package io.realm;

public final class DynamicRealm {
    private DynamicRealm() {
    }
}
