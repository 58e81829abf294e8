/*
 * Every method has an empty default body, so a listener overrides only the taps it handles.
 */
package app.drawing

import android.graphics.Rect
import com.evrarel.pixelworld.bean.DrawWork

/**
 * Taps on the townlet street. DrawingImgView reports click, onNpcClick and onGuideRect;
 * DrawingBgImgView reports onDrawClick. A null work means the tap hit no clickable work.
 */
interface OnDrawClickListener {
    fun click(work: DrawWork?) {}

    /**
     * Unlike the other taps, an NPC tap always carries a non-null work.
     */
    fun onNpcClick(work: DrawWork, showDialog: Boolean) {}

    /**
     * The guide's target rectangles, in view pixels, once every work is loaded; null when the
     * guided work or NPC is not in the townlet.
     */
    fun onGuideRect(imgRect: Rect?, npcRect: Rect?) {}

    fun onDrawClick(work: DrawWork?) {}
}
