/*
 * Describes a static guide page inflating guide_color_3 with no parent and no listeners. It
 * reports ANCHOR_OVER order, FIT_END size rather than FIT_CENTER, and not dismissible. The offsets
 * are 24 on x and 12 on y.
 */
package app.guide

import android.view.LayoutInflater
import android.view.View
import guidebase.GuidePage
import com.evrarel.pixelworld.R

class GuideColorPageF : GuidePage {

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
        return 24
    }

    override fun getOffsetY(): Int {
        return 12
    }
}
