/*
 * Walks a new guest from the first start through the whole guide, one tap on its layer at a time.
 * At each step it checks that the layer sits over the highlighted view, and on the colouring
 * screen that the hint text matches. A second start in the same install checks that the guide does
 * not come back.
 */
package com.evrarel.pixelworld

import android.graphics.Rect
import android.view.View
import android.widget.TextView
import com.evrarel.pixelworld.ui.activity.ColorPaintImgActivity
import com.evrarel.pixelworld.ui.activity.TownletBigImgActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * The first-run guide, as a new guest meets it: over the map, the street, the work card and the
 * first colouring, a tap at a time, and never again.
 */
class FirstRunGuideTest : AppTestBase() {

    private fun hint(): String = (phone.view("tvGuideHint", 0) as TextView).text.toString()

    /**
     * Screen coordinates put views in dialogs and in activities into one space for comparison.
     */
    private fun rectOf(view: View): Rect {
        val location = IntArray(2)
        view.getLocationOnScreen(location)
        return Rect(location[0], location[1], location[0] + view.width, location[1] + view.height)
    }

    // The tap layer sits over what the guide highlights.
    private fun guideIsOver(id: String): Boolean {
        val layer = rectOf(phone.view("guideLayer", 0))
        // The layer counts as over a view when its centre lies inside that view's rectangle.
        return rectOf(phone.view(id, 0)).contains(layer.centerX(), layer.centerY())
    }

    private fun tapGuide() {
        phone.tap("guideLayer", 0)
        // Gives the guide time to move to its next step before the next check.
        phone.waitFor(600)
    }

    @Test
    fun guideLeadsANewPlayerFromTheMapThroughTheFirstColouringOnce() {
        phone.start()
        phone.waitFor(500)
        // Agrees to the terms, enters as a guest and confirms, as a new player does.
        phone.tap("btnAgree", 0)
        phone.tap("btnTourist", 0)
        phone.tap("btnOK", 0)
        phone.waitFor(1500)
        // The dialog banner of the first day comes up over the map.
        phone.dialogs().forEach { phone.back() }

        assertTrue(phone.top() is MapActivity)
        assertTrue(guideIsOver("viewGuide"))
        tapGuide()
        assertTrue(guideIsOver("llEnter"))

        tapGuide()
        assertTrue(phone.top() is TownletBigImgActivity)
        assertTrue(guideIsOver("ivGuideArrow"))

        tapGuide()
        // The work card opens as a single panel over the street.
        assertEquals(1, phone.panels().size)
        assertTrue(guideIsOver("llColorDialog"))

        tapGuide()
        assertTrue(phone.top() is ColorPaintImgActivity)
        // The colouring screen's guide steps in the order they come, each with the hint it shows.
        val steps = listOf(
            "rvColors" to R.string.guide_2,
            "drawingBoardView" to R.string.guide_3,
            "rvProps" to R.string.guide_4,
            "btnHelp" to R.string.guide_hint
        )
        for ((target, text) in steps) {
            assertTrue(guideIsOver(target))
            assertEquals(app.getString(text), hint())
            tapGuide()
        }
        assertTrue(phone.find("guideLayer").isEmpty())

        // The next start goes to the map with no guide.
        phone.start()
        // freshInstall does not run between the two starts, so the app's stored state stays and
        // the map opens with no guide.
        phone.waitFor(1500)
        assertTrue(phone.top() is MapActivity)
        assertTrue(phone.find("guideLayer").isEmpty())
    }
}
