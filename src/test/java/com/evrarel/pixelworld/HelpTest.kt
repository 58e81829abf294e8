/*
 * Opens the colouring screen as a signed-in guest and walks through its tools help. The work and
 * the townlet uuid go into DataCache before the intent, because the screen reads them from there.
 * The test checks that the pager and the dot row have the same count and stay in step when the
 * page changes. It also checks that closing the dialog leaves the colouring screen in front.
 */
package com.evrarel.pixelworld

import android.content.Intent
import android.view.ViewGroup
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import app.help.HelpDialogFragment
import cache.DataCache
import com.evrarel.pixelworld.bean.DrawWork
import com.evrarel.pixelworld.ui.activity.ColorPaintImgActivity
import com.google.firebase.auth.FirebaseAuth
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment

/**
 * The tools help of the colouring screen: six pages with a dot each, the last one describing the
 * four tools, and a close button.
 */
class HelpTest : AppTestBase() {

    @Test
    fun helpPagesFollowTheirDotsAndClose() {
        // A signed-out user on this screen would be sent back to launch.
        FirebaseAuth.getInstance().signInAnonymously()
        DataCache.instance.put("key_draw_card", DrawWork().apply {
            uuid = "t1w2_5_8_24_1_0"
            assets = "townlet1/work_2.png"
        })
        DataCache.instance.put("KEY_TOWNLET_UUID", "townlet-1")
        phone.open(Intent(RuntimeEnvironment.getApplication(), ColorPaintImgActivity::class.java))

        phone.tap("btnHelp", 0)
        assertEquals(listOf(HelpDialogFragment::class.java.name), dialogNames())
        val pager = phone.view("vpGuide", 0) as ViewPager
        val dots = phone.view("llTab", 0) as ViewGroup
        assertEquals(6, pager.adapter!!.count)
        assertEquals(6, dots.childCount)
        // The first page's dot is selected on opening.
        assertTrue(dots.getChildAt(0).isSelected)

        // Jumping to the last page (index 5) moves the selection to its dot alone.
        pager.currentItem = 5
        phone.settle()
        // Expected is false for dots 0 to 4 and true for dot 5.
        assertEquals((0 until 6).map { it == 5 }, (0 until 6).map { dots.getChildAt(it).isSelected })
        val wand = (phone.view("tvGuide4step10", 0) as TextView).text.toString()
        assertEquals("Tool: Magic Wand", wand)

        phone.tap("btnClose", 0)
        assertTrue(phone.dialogs().isEmpty())
        // Closing removes the dialog but not the screen under it.
        assertTrue(phone.top() is ColorPaintImgActivity)
    }
}
