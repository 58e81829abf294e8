/*
 * A singleton BaseRealm subclass that uses the default realm file at schema version 1, with no
 * extra builder settings and no migration steps; clear is the only operation it adds.
 */
package cache

import com.evrarel.arch.realm.BaseRealm
import io.realm.DynamicRealm
import io.realm.RealmConfiguration
import java.io.File

/**
 * The app's one local database (townlets, works, draw paths, users, maps, orders), in
 * default.realm under filesDir.
 */
class TownletCacheHolder private constructor() : BaseRealm() {

    override val realmFile: File
        get() = defaultRealmFile

    override val schemaVersion: Long = 1

    override fun configure(builder: RealmConfiguration.Builder) {
    }

    /**
     * Schema version 1 is the first, so there is no step to migrate.
     */
    override fun migrateObject(realm: DynamicRealm, oldVersion: Long) {
    }

    /**
     * Deletes every row of every model, as on sign-out and account deletion.
     */
    fun clear() {
        // Deletion runs inside execute as one transaction, and the committer is told when it ends.
        execute { realm, committer ->
            realm.executeTransaction { it.deleteAll() }

            // Reached only after deleteAll returns; if the transaction throws, onComplete is never
            // called.
            committer.onComplete()
        }
    }

    companion object {
        @JvmStatic
        val instance: TownletCacheHolder = TownletCacheHolder()
    }
}
