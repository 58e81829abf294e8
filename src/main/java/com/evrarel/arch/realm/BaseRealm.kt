/*
 * Keeps one Realm database file, whose location and schema version come from a subclass, and runs
 * every read and write on a short-lived instance. The configuration is built on first use and then
 * reused. Each public operation goes through execute, which opens an instance from that
 * configuration, runs the work synchronously inside an Observable, closes the instance, and then
 * rethrows any captured error. Schema upgrades call migrateObject once for each version step
 * between the stored version and the new one.
 */
package com.evrarel.arch.realm

import helper.ContextHelper
import io.realm.DynamicRealm
import io.realm.Realm
import io.realm.RealmConfiguration
import io.realm.RealmMigration
import io.realm.RealmQuery
import io.realm.RealmModel
import java.io.File
import io.reactivex.Observable
import io.reactivex.ObservableEmitter

abstract class BaseRealm {
    private val migration = RangeMigration()
    /**
     * Resolved when the object is constructed, so ContextHelper must already be able to supply a
     * context at that point.
     */
    val defaultRealmFile = File(ContextHelper.getContext(this).filesDir, "default.realm")
    abstract val realmFile: File
    abstract val schemaVersion: Long
    abstract fun configure(builder: RealmConfiguration.Builder)
    private var cachedConfiguration: RealmConfiguration? = null

    private fun newConfigBuilder(): RealmConfiguration.Builder {
        val builder = RealmConfiguration.Builder()
            .directory(realmFile.parentFile)
            .name(realmFile.name)
            .allowWritesOnUiThread(true)
            .allowQueriesOnUiThread(true)
            .schemaVersion(schemaVersion)
            .migration(RangeMigration())
        // Runs after the defaults are set, so a subclass can override any of them.
        configure(builder)
        return builder
    }

    /**
     * Called once per step: upgrading from 1 to 3 calls it with 1, then with 2.
     */
    abstract fun migrateObject(realm: DynamicRealm, oldVersion: Long)

    private fun closeRealm(realm: Realm) {
        if (realm.isClosed) return
        realm.close()
    }

    private val configuration: RealmConfiguration
        get() {
            if (cachedConfiguration == null) {
                cachedConfiguration = newConfigBuilder().build()
            }
            return cachedConfiguration!!
        }

    val realm: Realm
        get() {
            val version = schemaVersion
            // Rejects a schemaVersion of 0 or below before any instance is opened.
            if (version < 1) {
                throw IllegalArgumentException("Realm数据库版本号必须大于0")
            }
            return Realm.getInstance(configuration)
        }

    /**
     * Each call opens its own instance and closes it once the action has run, whether it completed
     * or not. A failure of the action is thrown on to the caller.
     */
    open fun execute(action: (realm: Realm, emitter: ObservableEmitter<Any>) -> Unit) {
        val realm = realm
        var failure: Throwable? = null
        // With no scheduler, this runs on the calling thread, and an exception thrown by the
        // action is delivered to onError and stored in failure.
        Observable.create<Any> { action(realm, it) }
            .subscribe({}, { failure = it })
        // Closed before the rethrow, so a failing action still releases its instance.
        closeRealm(realm)
        failure?.let { throw it }
    }

    fun insertOrUpdate(vararg models: RealmModel) {
        execute { realm, committer ->
            realm.executeTransaction { it.insertOrUpdate(models.toMutableList()) }

            committer.onComplete()
        }
    }

    fun <T : RealmModel> query(clazz: Class<T>, action: ((RealmQuery<T>) -> Unit)? = null): List<T> {
        val models = mutableListOf<T>()
        execute { realm, emitter ->
            val query = realm.where(clazz)

            action?.invoke(query)

            // copyFromRealm detaches the results, so they stay readable after execute closes the
            // instance.
            models.addAll(realm.copyFromRealm(query.findAll()))

            emitter.onComplete()
        }

        return models
    }

    fun <T : RealmModel> delete(clazz: Class<T>, where: (RealmQuery<T>) -> Unit) {
        execute { realm, committer ->
            realm.where(clazz)?.let {
                where(it)
                // The deletion runs inside a transaction, because Realm rejects writes made
                // outside one.
                it.findAll()?.let { r -> realm.executeTransaction { r.deleteAllFromRealm() } }
            }

            committer.onComplete()
        }
    }

    inner class RangeMigration: RealmMigration {
        override fun migrate(realm: DynamicRealm, oldVersion: Long, newVersion: Long) {
            // The range excludes newVersion, so going from 2 to 3 migrates only step 2.
            for (version in oldVersion until newVersion) {
                migrateObject(realm, version)
            }
        }

        /**
         * Any two RangeMigration instances are equal, so configurations that each hold their own
         * instance can still compare equal.
         */
        override fun equals(other: Any?): Boolean {
            return other is RangeMigration
        }

        override fun hashCode(): Int {
            return 36
        }
    }

}
