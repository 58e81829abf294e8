// Stand-in for the guide overlay library's page: a view placed beside or over the guide's highlighted target.
package guidebase

import android.view.LayoutInflater
import android.view.View

interface GuidePage {

    // Where the view sits against the target: ANCHOR_LEFT, ANCHOR_TOP, ANCHOR_RIGHT, ANCHOR_BOTTOM or ANCHOR_OVER.
    fun getOrder(): Int

    fun createView(inflater: LayoutInflater): View

    // How the view lines up along the target's edge: FIT_START, FIT_CENTER or FIT_END.
    fun getSize(): Int

    // True: a touch anywhere on the guide dismisses it.
    fun isDismissible(): Boolean

    // Offsets in dp.
    fun getOffsetX(): Int

    fun getOffsetY(): Int

    companion object {
        const val ANCHOR_LEFT = 1
        const val ANCHOR_TOP = 2
        const val ANCHOR_RIGHT = 3
        const val ANCHOR_BOTTOM = 4
        const val ANCHOR_OVER = 5
        const val FIT_START = 16
        const val FIT_CENTER = 32
        const val FIT_END = 48
    }
}
