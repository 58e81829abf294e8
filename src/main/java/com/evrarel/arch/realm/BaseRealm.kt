package com.evrarel.arch.realm

import context.ContextHelper
import io.realm.DynamicRealm
import io.realm.Realm
import io.realm.RealmConfiguration
import io.realm.RealmMigration
import io.realm.RealmQuery
import io.realm.g0_2
import java.io.File
import rx.RxEmitter
import rx.RxObservable

/**
 * Subclasses supply the file, the schema version, extra builder settings and one migration step
 * per version.
 */
abstract class BaseRealm {
    private val migration = RangeMigration()
    val defaultRealmFile = File(ContextHelper.getContext(this).filesDir, "default.realm")
    abstract val realmFile: File
    abstract val schemaVersion: Long
    abstract fun configure(builder: RealmConfiguration.Builder)
    private var cachedConfiguration: RealmConfiguration? = null

    private fun newConfigBuilder(): RealmConfiguration.Builder {
        val builder = RealmConfiguration.Builder()
            .directory(realmFile.parentFile)
            .g(realmFile.name)
            .b(true)
            .a(true)
            .h(schemaVersion)
            .migration(RangeMigration())
        configure(builder)
        return builder
    }

    abstract fun migrateObject(realm: DynamicRealm, oldVersion: Long)

    private fun closeRealm(realm: Realm) {
        if (realm.isClosed) return
        realm.close()
    }

    /**
     * Built on first access and then reused, so later changes to schemaVersion or configure() have
     * no effect.
     */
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
            // Schema versions below 1 throw IllegalArgumentException before any instance is
            // opened.
            if (version < 1) {
                throw IllegalArgumentException("Realm数据库版本号必须大于0")
            }
            return Realm.getInstance(configuration)
        }

    /**
     * Each call opens its own instance. It is closed only in the completion callback, so the
     * action must call onComplete.
     */
    open fun execute(action: (realm: Realm, emitter: RxEmitter<Any>) -> Unit) {
        val realm = realm
        RxObservable.create<Any> { action(realm, it) }
            .subscribe({}, { it.printStackTrace() }) { closeRealm(realm) }
    }

    fun insertOrUpdate(vararg models: g0_2) {
        execute { realm, committer ->
            realm.c0 { it.i0(models.toMutableList()) }

            committer.onComplete()
        }
    }

    fun loadData(clazz: Class<g0_2>, action: ((RealmQuery<g0_2>) -> Unit)? = null): List<g0_2> {
        val models = mutableListOf<g0_2>()
        execute { realm, emitter ->
            val query = realm.where(clazz)

            action?.invoke(query)

            models.addAll(realm.T(query.f()))

            emitter.onComplete()
        }

        return models
    }

    fun remove(clazz: Class<g0_2>, where: (RealmQuery<g0_2>) -> Unit) {
        execute { realm, committer ->
            realm.where(clazz)?.let {
                where(it)
                it.f()?.let { r -> realm.c0 { r.a() } }
            }

            committer.onComplete()
        }
    }

    inner class RangeMigration: RealmMigration {
        override fun migrate(realm: DynamicRealm, oldVersion: Long, newVersion: Long) {
            // The upper bound is excluded: going from 2 to 5 calls migrateObject with 2, 3 and 4.
            for (version in oldVersion until newVersion) {
                migrateObject(realm, version)
            }
        }

        /**
         * All instances compare equal and share a constant hash, so separately created migrations
         * count as the same.
         */
        override fun equals(other: Any?): Boolean {
            return other is RangeMigration
        }

        override fun hashCode(): Int {
            return 36
        }
    }

}
