/*
 * Describes a static guide page inflating guide_color_3 without a parent. Unlike the ANCHOR_OVER
 * pages, it returns ANCHOR_LEFT order and FIT_START size. It reports itself as dismissible, and
 * both offsets are 2.
 */
package app.guide

import android.view.LayoutInflater
import android.view.View
import guidebase.GuidePage
import com.evrarel.pixelworld.R

class GuideDialogPage : GuidePage {

    override fun getOrder(): Int {
        return GuidePage.ANCHOR_LEFT
    }

    override fun createView(inflater: LayoutInflater): View {
        return inflater.inflate(R.layout.guide_color_3, null, false)
    }

    override fun getSize(): Int {
        return GuidePage.FIT_START
    }

    override fun isDismissible(): Boolean {
        return true
    }

    override fun getOffsetX(): Int {
        return 2
    }

    override fun getOffsetY(): Int {
        return 2
    }
}
