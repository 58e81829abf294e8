package com.evrarel.pixelworld.bean

import android.graphics.Bitmap
import android.graphics.PointF
import io.realm.annotations.Ignore

class Cloud {

    @Ignore
    var bitmap: Bitmap? = null

    @Ignore
    var gBitmap: Bitmap? = null

    var level: Float = 0f

    var mapx: Int = 0

    var mapy: Int = 0

    // Always reports the current map position; a value set here is only stored.
    @Ignore
    var pointF: PointF? = null
        get() = PointF(mapx.toFloat(), mapy.toFloat())

    var directionLeft: Boolean = true

    var assets: String = ""

    var townletUuid: String = ""

}
