/*
 * Describes a static guide page with no behaviour of its own. createView inflates guide_color_1
 * without a parent, and the other getters return constants: ANCHOR_OVER order, FIT_CENTER size,
 * not dismissible, and offsets of 0 horizontally and 30 vertically.
 */
package app.guide

import android.view.LayoutInflater
import android.view.View
import guidebase.GuidePage
import com.evrarel.pixelworld.R

class GuideColorPageA : GuidePage {

    override fun getOrder(): Int {
        return GuidePage.ANCHOR_OVER
    }

    override fun createView(inflater: LayoutInflater): View {
        return inflater.inflate(R.layout.guide_color_1, null, false)
    }

    override fun getSize(): Int {
        return GuidePage.FIT_CENTER
    }

    override fun isDismissible(): Boolean {
        return false
    }

    override fun getOffsetX(): Int {
        return 0
    }

    override fun getOffsetY(): Int {
        return 30
    }
}
