/*
 * Pairs a townlet uuid and its DrawWork with an optional unit grid, color pool and width.
 */
package com.evrarel.pixelworld.bean

import com.evrarel.pixelworld.color.data.TownletUnit
import java.util.ArrayList

/**
 * 单个小镇Bean
 */
open class DrawTownlet(var uuid: String, var drawWork: DrawWork) {

    var mUnits : Array<Array<TownletUnit>>? = null

    var mDrawColorPool: ArrayList<ColorPaint>? = null

    var width: Int = 0

}
