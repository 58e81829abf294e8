/*
 * Describes a static guide page that inflates guide_color_4 without a parent. The getters return
 * ANCHOR_OVER order, FIT_CENTER size and not dismissible. The x offset is negative, -40, and the y
 * offset is 0.
 */
package app.guide

import android.view.LayoutInflater
import android.view.View
import guidebase.GuidePage
import com.evrarel.pixelworld.R

class GuideColorPageI : GuidePage {

    override fun getOrder(): Int {
        return GuidePage.ANCHOR_OVER
    }

    override fun createView(inflater: LayoutInflater): View {
        return inflater.inflate(R.layout.guide_color_4, null, false)
    }

    override fun getSize(): Int {
        return GuidePage.FIT_CENTER
    }

    override fun isDismissible(): Boolean {
        return false
    }

    override fun getOffsetX(): Int {
        return -40
    }

    override fun getOffsetY(): Int {
        return 0
    }
}
