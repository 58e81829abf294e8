/*
 * Describes a static guide page inflating guide_color_3 without a parent. Its getters return
 * constants: ANCHOR_OVER order, FIT_END size, not dismissible, an x offset of 12 and a y offset of
 * 30.
 */
package app.guide

import android.view.LayoutInflater
import android.view.View
import guidebase.GuidePage
import com.evrarel.pixelworld.R

class GuideColorPageH : GuidePage {

    override fun getOrder(): Int {
        return GuidePage.ANCHOR_OVER
    }

    override fun createView(inflater: LayoutInflater): View {
        return inflater.inflate(R.layout.guide_color_3, null, false)
    }

    override fun getSize(): Int {
        return GuidePage.FIT_END
    }

    override fun isDismissible(): Boolean {
        return false
    }

    override fun getOffsetX(): Int {
        return 12
    }

    override fun getOffsetY(): Int {
        return 30
    }
}
