/*
 * Provides a guide page whose inflated linear layout runs the caller's completion callback when
 * tapped. It is not dismissible, so within this class a tap on the layout is what triggers
 * completion. It returns ANCHOR_OVER order, FIT_CENTER size and zero offsets.
 */
package app.guide

import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import guidebase.GuidePage
import com.evrarel.pixelworld.R

class GuideClickPage(
        private val completion: () -> Unit
) : GuidePage {

    override fun getOrder(): Int {
        return GuidePage.ANCHOR_OVER
    }

    override fun createView(inflater: LayoutInflater): View {
        // The layout is inflated with a null parent, so the root's XML layout parameters are not
        // applied here; the cast needs the layout's root to be a LinearLayout.
        val linearLayout = inflater.inflate(R.layout.guide_layer_simple, null) as LinearLayout
        linearLayout.setOnClickListener { performClick(it) }
        return linearLayout
    }

    private fun performClick(view: View) {
        completion.invoke()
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
        return 0
    }
}
