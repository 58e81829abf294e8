/*
 * Holds an optional mutable list of DrawWork entries, null until assigned.
 */
package com.evrarel.pixelworld.bean

open class DrawWorkReward {

    var mUnits: MutableList<DrawWork>? = null
}
