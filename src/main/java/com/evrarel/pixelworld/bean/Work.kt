/*
 * Describes a drawing work kept in the local cache, while its draw layers stay only in memory.
 * Cache files are named by uuid, getSortDatas orders the layers for drawing, refresh reloads
 * stored progress from the cache, and notifyDrawChanged posts a change event.
 */
package com.evrarel.pixelworld.bean

import com.evrarel.pixelworld.utils.StorageUtils
import com.google.gson.Gson
import cache.TownletCacheHolder
import event.AppEvent
import eventbus.AppEventBus
import io.realm.RealmModel
import io.realm.annotations.Ignore
import io.realm.annotations.RealmClass
import java.io.File
import java.util.Collections

@RealmClass
open class Work: RealmModel {
    companion object {
        const val KEY_UUID = "uuid"
    }
    var uuid = ""
    var width = 0
    var height = 0
    var assets = ""
    var townletname = ""
    var usedTime = 0
    var drawCompleted = false
    var drawUpdateDate = 0L

    /**
     * Realm needs a no-argument constructor, and the fields here repeat their declared defaults.
     */
    constructor() {
        this.uuid = ""
        this.assets = ""
        this.townletname = ""
    }

    /**
     * Not persisted to Realm; getDataString turns it into JSON.
     */
    @Ignore
    var data: MutableList<DrawWork> = arrayListOf()

    fun getCacheFile(): File {
       return File(StorageUtils.getMaterialCacheFolder(), uuid)
    }

    fun getDataString(): String {
        return Gson().toJson(data)
    }

    fun getDrawCacheFile(): File {
        return File(StorageUtils.getUserDrawWorksCacheFolder(), uuid)
    }

    /**
     * Sorts data in place and returns the same list, ordered by level ascending and then by mapx.
     * For example, two layers with equal levels and mapx 5 and 3 put the 3 first.
     */
    fun getSortDatas(): MutableList<DrawWork> {
        //对draw数据进行排序
        Collections.sort(data, object : Comparator<DrawWork> {
            override fun compare(o1: DrawWork, o2: DrawWork): Int {
                val f = o1.level - o2.level
                return if (f == 0f) (o1.mapx - o2.mapx) else if (f < 0) -1 else 1
            }
        })
        return data
    }

    fun notifyDrawChanged() {
        AppEventBus.instance.post("draw-townlet-changed", DrawChangedEvent(this))
    }

    fun refresh(findCallback: ((Work) -> Unit)? = null) {
        // Copies only the progress fields from the cached row. Without a match nothing changes and
        // findCallback is not called.
        TownletCacheHolder.instance?.query(Work::class.java) { it.equalTo(KEY_UUID, uuid) }?.firstOrNull()?.let {
            width = it.width
            height = it.height
            drawCompleted = it.drawCompleted
            drawUpdateDate = it.drawUpdateDate
            usedTime = it.usedTime
            findCallback?.invoke(it)
        }
    }

    class DrawChangedEvent(val work: Work): AppEvent.Event
}
