/*
 * Stores a map position and a level in Realm. Each value is a public field through @JvmField, and
 * a getter and setter pair reads and writes that same field.
 */
package com.evrarel.pixelworld.bean

import io.realm.RealmModel
import io.realm.annotations.RealmClass

@RealmClass
open class Person : RealmModel {
    @JvmField var mapendx: Int = 0
    @JvmField var mapx: Int = 0
    @JvmField var mapy: Int = 0
    @JvmField var level: Float = 0f

    fun getMapendx(): Int {
        return mapendx
    }

    fun setMapendx(mapendx: Int) {
        this.mapendx = mapendx
    }

    fun getMapx(): Int {
        return mapx
    }

    fun setMapx(mapx: Int) {
        this.mapx = mapx
    }

    fun getMapy(): Int {
        return mapy
    }

    fun setMapy(mapy: Int) {
        this.mapy = mapy
    }

    fun getLevel(): Float {
        return level
    }

    fun setLevel(level: Float) {
        this.level = level
    }
}
