/*
 * Realm-stored map entry keyed by uuid, holding assets, position, size, level and a townlet uuid.
 * Fields marked @Ignore are not persisted: the townlet, gBitmap, cloud and animation data. refresh
 * looks up stored entries through TownletCacheHolder by matching uuid.
 */
package com.evrarel.pixelworld.bean

import android.graphics.Bitmap
import cache.TownletCacheHolder
import io.realm.RealmModel
import io.realm.annotations.Ignore
import io.realm.annotations.PrimaryKey
import io.realm.annotations.RealmClass

@RealmClass
open class DrawMap : RealmModel {

    @Ignore
    var townlet: Townlet? = null
        set(value) {
            field = value
        }

    /**
     * Primary key, so it must be unique among stored DrawMap records; refresh matches on it
     * through KEY_UUID.
     */
    @PrimaryKey
    var uuid: String = ""

    var clickable: Boolean = true

    var assets: String = ""

    var mapx: Int = 0

    var mapy: Int = 0

    var width: Int = 0

    var height: Int = 0

    var level: Float = 0f

    var townletUuid: String = ""

    @Ignore
    var gBitmap: Bitmap? = null
        set(value) {
            field = value
        }

    @Ignore
    var cloud: MutableList<Cloud> = mutableListOf()

    @Ignore
    var animation: MutableList<String>? = mutableListOf()

    /**
     * Looks up the stored map with this uuid.
     * */
    fun refresh(findCallback: ((DrawWork?) -> Unit)? = null) {
        // The lookup is skipped when no cache holder instance exists, and ends when the query
        // returns null.
        val dao = TownletCacheHolder.instance
        if (dao != null) {
            val list = dao.query(DrawMap::class.java) { it.equalTo(KEY_UUID, uuid) }
            if (list != null) {
                val map = list.firstOrNull()
            }
        }
    }

    companion object {
        const val KEY_UUID = "uuid"
        const val COMING_SOON_UUID = "JS+"
        const val ELEMENT_UUID = "EL+"
    }
}
