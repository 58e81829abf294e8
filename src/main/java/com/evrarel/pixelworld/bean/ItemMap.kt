/*
 * Stores a map's size, screen size, background colour and timestamps in Realm, while its three
 * DrawMap lists live only in memory. getDatas merges maps and elements into data, and refresh
 * reads the saved copy back by primary key.
 */
package com.evrarel.pixelworld.bean

import cache.TownletCacheHolder
import io.realm.RealmModel
import io.realm.annotations.Ignore
import io.realm.annotations.PrimaryKey
import io.realm.annotations.RealmClass

@RealmClass
open class ItemMap : RealmModel {
    companion object {
        const val KEY_UUID = "uuid"
    }

    @PrimaryKey
    var uuid: String = ""
    var width: Int = 0
    var height: Int = 0
    var screenW: Int = 0
    var screenH: Int = 0
    var bgColor: String = ""
    var createTime: Long = 0L
    var updateTime: Long = 0L
    @Ignore var maps: MutableList<DrawMap> = mutableListOf()
    @Ignore var data: MutableList<DrawMap> = mutableListOf()
    @Ignore var elements: MutableList<DrawMap> = mutableListOf()

    // Rebuilds data from maps followed by elements when it is empty
    fun getDatas(): List<DrawMap> {
        // Once data has items, it is returned unchanged, so later edits to maps or elements do not
        // show. For example, 2 maps and 3 elements give 5 items, with the maps first.
        if (data != null && data.size > 0) {
            return data
        }
        if (data != null) {
            data.clear()
        }
        data = mutableListOf()
        maps?.forEach { item ->
            data.add(item)
        }
        elements?.forEach { item ->
            data.add(item)
        }
        return data
    }

    // Hands the stored map with this uuid, or null, to the callback
    fun refresh(findCallback: ((ItemMap?) -> Unit)? = null) {
        // If the cache holder is absent or nothing matches, the callback gets null; this object
        // itself is never updated.
        findCallback?.invoke(TownletCacheHolder.instance?.query(ItemMap::class.java) { query ->
            query.equalTo(KEY_UUID, uuid)
        }?.firstOrNull())
    }
}
