/*
 * Stores an image record in Realm, keeping its run and cheer string lists as JSON text because the
 * lists themselves are marked @Ignore and are not persisted. toRunJson and toCheerJson turn the
 * in-memory lists into JSON with Gson but do not set any field, so callers must copy the results
 * into runsJson and cheersJson before saving. After loading, toRunsArray and toCheersArray rebuild
 * the lists from that text.
 */
package com.evrarel.pixelworld.bean

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import io.realm.RealmModel
import io.realm.annotations.Ignore
import io.realm.annotations.PrimaryKey
import io.realm.annotations.RealmClass

@RealmClass
open class Image : RealmModel {
    @PrimaryKey
    @JvmField var uuid: String? = null
    @JvmField var assets: String? = null
    @JvmField var cheersJson: String? = null
    @JvmField var runsJson: String? = null
    /**
     * Kept in memory only and starts as an empty list from init.
     */
    @Ignore var runs: MutableList<String>? = null
    @Ignore
    var cheers: MutableList<String>? = null

    init {
        runs = ArrayList()
        cheers = ArrayList()
    }

    fun getUuid(): String? {
        return uuid
    }

    fun setUuid(uuid: String?) {
        this.uuid = uuid
    }

    fun getAssets(): String? {
        return assets
    }

    fun setAssets(assets: String?) {
        this.assets = assets
    }

    fun getCheersJson(): String? {
        return cheersJson
    }

    fun setCheersJson(cheersJson: String?) {
        this.cheersJson = cheersJson
    }

    fun getRunsJson(): String? {
        return runsJson
    }

    fun setRunsJson(runsJson: String?) {
        this.runsJson = runsJson
    }

    fun toRunJson(): String {
        // An empty list gives the JSON text "[]".
        return if (runs != null) Gson().toJson(runs) else ""
    }

    fun toCheerJson(): String {
        return if (cheers != null) Gson().toJson(cheers) else ""
    }

    fun toRunsArray() {
        if (runsJson != null) {
            // The anonymous TypeToken subclass keeps the generic list type for Gson; when runsJson
            // is null, the current list stays as it is.
            val type = object : TypeToken<MutableList<String>>(){}.type
            runs = Gson().fromJson<Any>(runsJson, type) as MutableList<String>
        }
    }

    fun toCheersArray() {
        if (cheersJson != null) {
            val type = object : TypeToken<MutableList<String>>(){}.type
            cheers = Gson().fromJson<Any>(cheersJson, type) as MutableList<String>
        }
    }
}
