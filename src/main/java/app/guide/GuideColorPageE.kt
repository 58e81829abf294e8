/*
 * Describes a static guide page inflating guide_color_3 with no parent and no listeners. The
 * getters report ANCHOR_OVER order, FIT_CENTER size and not dismissible. The x offset is 24 and
 * the y offset is 12.
 */
package app.guide

import android.view.LayoutInflater
import android.view.View
import guidebase.GuidePage
import com.evrarel.pixelworld.R

class GuideColorPageE : GuidePage {

    override fun getOrder(): Int {
        return GuidePage.ANCHOR_OVER
    }

    override fun createView(inflater: LayoutInflater): View {
        return inflater.inflate(R.layout.guide_color_3, null, false)
    }

    override fun getSize(): Int {
        return GuidePage.FIT_CENTER
    }

    override fun isDismissible(): Boolean {
        return false
    }

    override fun getOffsetX(): Int {
        return 24
    }

    override fun getOffsetY(): Int {
        return 12
    }
}
