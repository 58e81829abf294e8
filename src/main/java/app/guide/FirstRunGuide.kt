/*
 * Keeps the first-run guide's progress as one stored integer and builds the guide for each screen.
 * Each screen checks isAt for its step and calls its show method. When the final target is tapped,
 * moveTo stores the next step before control passes to the next screen. The private guide helper
 * adds a tap page and wires dismissal to a next action, so a chain is made by creating later
 * guides first and showing each one from the previous one's next. isShowing keeps a second guide
 * from stacking over one still on screen.
 */
package app.guide

import android.app.Activity
import android.content.Context
import android.graphics.Rect
import android.graphics.RectF
import android.view.View
import android.view.ViewGroup
import androidx.core.view.doOnLayout
import com.evrarel.pixelworld.R
import com.evrarel.pixelworld.ui.widget.guide.component.HintLToRAnimComponent
import com.evrarel.pixelworld.ui.widget.guide.component.HintRToLAnimComponent
import com.evrarel.pixelworld.ui.widget.guide.component.MapGuide1GoneComponent
import com.evrarel.pixelworld.utils.RI
import guidebase.Guide
import guidebase.GuideBuilder
import guidebase.GuidePage

/**
 * The first-run guide: the map (the townlet, then Enter), the street (the work), the work card (the
 * Colour button) and the colouring screen, one guide after another. LaunchActivity starts it on the
 * first launch; each screen shows its part when the stored step reaches it, and a tap on the
 * highlighted place goes on. The colouring part ends it.
 */
object FirstRunGuide {

    /**
     * Holds 0 when no guide is running. isAt reads 0 as the default and the last colouring tap
     * stores 0, so no step from 1 to 4 matches afterwards.
     */
    private const val KEY_GUIDE_STEP = "key.guide.step"

    const val STEP_MAP = 1
    const val STEP_STREET = 2
    const val STEP_CARD = 3
    const val STEP_COLOUR = 4

    /**
     * Overwrites any stored step, so calling it again restarts from the map.
     */
    fun start(context: Context) {
        RI.savePrefs(context, KEY_GUIDE_STEP, STEP_MAP)
    }

    fun isAt(context: Context, step: Int): Boolean {
        return RI.loadOptionInt(context, KEY_GUIDE_STEP, 0) == step
    }

    private fun moveTo(context: Context, step: Int) {
        RI.savePrefs(context, KEY_GUIDE_STEP, step)
    }

    /**
     * The map's guide, for MapActivity.guide: first the townlet the map has centred (townlet, the
     * view in the middle of the map), then the Enter button; a tap on Enter runs onEnter.
     */
    fun mapGuide(activity: Activity, townlet: View, enter: View, onEnter: () -> Unit): Guide {
        // Built before the townlet guide so that guide's next can show it. The step is stored
        // before onEnter runs, so the street screen that onEnter opens already finds STEP_STREET.
        val enterGuide = guide(enter, MapGuide1GoneComponent(), HintRToLAnimComponent(null)) {
            moveTo(activity, STEP_STREET)
            onEnter()
        }
        // Returned unshown; the caller decides when to show it.
        return guide(townlet, MapGuide1GoneComponent(), HintLToRAnimComponent(null)) {
            enterGuide.show(activity)
        }
    }

    /**
     * The street's guide, once the street reports the guided work's rectangle (in the street
     * view's pixels): arrow (in the street's guide layer) is put over the work, and the hand moves
     * there from the NPC (or the street's corner); a tap on it runs onWork, which opens the work
     * card.
     */
    fun showStreetGuide(activity: Activity, street: View, workRect: Rect, npcRect: Rect?, arrow: View, onWork: () -> Unit) {
        // The street can report its rectangles more than once; a guide layer already in the window
        // makes later calls return.
        if (isShowing(activity.window.decorView)) return
        val layer = arrow.parent as View
        layer.visibility = View.VISIBLE
        // The layer was just made visible, so its position and the arrow's size are read only
        // after it has been laid out.
        layer.doOnLayout {
            val streetLocation = IntArray(2)
            val layerLocation = IntArray(2)
            street.getLocationInWindow(streetLocation)
            layer.getLocationInWindow(layerLocation)
            // Converts the work's centre from street pixels to layer coordinates and centres the
            // arrow on it. A street at window x 0, a layer at 100, a workRect.centerX() of 300 and
            // an arrow width of 40 give x = 0 + 300 - 100 - 20 = 180.
            arrow.x = (streetLocation[0] + workRect.centerX() - layerLocation[0] - arrow.width / 2).toFloat()
            arrow.y = (streetLocation[1] + workRect.centerY() - layerLocation[1] - arrow.height / 2).toFloat()
            // The hand's start point, moved into window coordinates; with no NPC, an empty Rect
            // starts it at the street's top-left corner.
            val from = RectF(npcRect ?: Rect())
            from.offset(streetLocation[0].toFloat(), streetLocation[1].toFloat())

            // Declared first so the page's callback, created in the same expression, can dismiss
            // this guide once it exists.
            var streetGuide: Guide? = null
            streetGuide = guide(arrow, GuideLottiePage(from, {}, { streetGuide?.dismiss() }), GuideHintSlideInPage(null)) {
                // Hides the layer again and records STEP_CARD before onWork opens the card, so the
                // card finds its step.
                layer.visibility = View.GONE
                moveTo(activity, STEP_CARD)
                onWork()
            }
            // Shown once this layout pass is over, so that the guide gets one of its own.
            layer.post { streetGuide.show(activity) }
        }
    }

    /**
     * The work card's guide over its Colour button; the card is a panel of its own, so the guide
     * goes onto the card's view. A tap on the button goes on to the colouring screen.
     */
    fun showCardGuide(activity: Activity, card: ViewGroup, colour: View) {
        // Checked on the card rather than the window, since this guide is shown inside the card.
        if (isShowing(card)) return
        guide(colour, GuideDialogPage()) {
            moveTo(activity, STEP_COLOUR)
            // The tap only dismisses the guide, so the real button is clicked to carry on to
            // colouring.
            colour.performClick()
        }.show(activity, card)
    }

    /**
     * The colouring screen's guide, one target after another: a colour of the palette, the picture,
     * the tools and the help button. The last tap ends the first-run guide.
     */
    fun showColourGuide(activity: Activity, colours: View, board: View, tools: View, help: View) {
        if (isShowing(activity.window.decorView)) return
        // Built from the last target to the first so each next can show the guide after it:
        // colours, then board, then tools, then help.
        val helpGuide = guide(help, GuideColorPageI(), GuideHintSlideInPage(null)) {
            // Storing 0 ends the first-run guide; isAt matches no step after this.
            moveTo(activity, 0)
        }
        val toolsGuide = guide(tools, GuideColorPageD(), GuideHintSlideOutPage(R.string.guide_4)) {
            helpGuide.show(activity)
        }
        val boardGuide = guide(board, GuideColorPageA(), GuideHintSlideOutPage(R.string.guide_3)) {
            toolsGuide.show(activity)
        }
        val coloursGuide = guide(colours, GuideColorPageB(), GuideHintSlideOutPage(R.string.guide_2)) {
            boardGuide.show(activity)
        }
        // Shown outside of a layout pass, so that the guide gets one of its own.
        colours.post { coloursGuide.show(activity) }
    }

    // A guide's tap layer is already over this window.
    private fun isShowing(root: View): Boolean = root.findViewById<View>(R.id.guideLayer) != null

    /**
     * One guide over target with the pages and a tap layer over the target; a tap there (or,
     * with a dismissible page, anywhere) dismisses it, and then next runs.
     */
    private fun guide(target: View, vararg pages: GuidePage, next: () -> Unit): Guide {
        // A var, so the tap page's callback can refer to the guide before create returns; that
        // callback only runs on a tap, after the assignment.
        var guide: Guide? = null
        val builder = GuideBuilder().setTargetView(target)
        pages.forEach { builder.addPage(it) }
        // The tap page is added after the caller's pages.
        guide = builder
            .addPage(GuideClickPage { guide?.dismiss() })
            .setOnDismissListener(next)
            .create()
        return guide
    }
}
