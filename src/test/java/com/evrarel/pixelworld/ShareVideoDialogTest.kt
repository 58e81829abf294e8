package com.evrarel.pixelworld

import android.content.Intent
import android.view.View
import android.widget.Button
import cache.DataCache
import cache.TownletCacheHolder
import com.evrarel.pixelworld.bean.Image
import com.evrarel.pixelworld.bean.Townlet
import com.evrarel.pixelworld.bean.UserInfo
import com.evrarel.pixelworld.server.StandInServer
import com.evrarel.pixelworld.ui.activity.ColorPaintImgActivity
import com.evrarel.pixelworld.ui.activity.TownletBigImgActivity
import com.evrarel.pixelworld.ui.dialog.ShareVideoDialog
import com.evrarel.pixelworld.utils.RI
import com.evrarel.pixelworld.utils.StorageUtils
import com.google.firebase.auth.FirebaseAuth
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast
import java.io.File

/**
 * The townlet video over the street: preview, recording, save, share and close.
 */
class ShareVideoDialogTest : AppTestBase() {

    private val app = RuntimeEnvironment.getApplication()
    private lateinit var townlet: Townlet

    // The first townlet with every work coloured but the last, and the street open on it.
    private fun openStreet() {
        FirebaseAuth.getInstance().signInAnonymously()
        UserInfo.currUserInfo = UserInfo().apply {
            name = "Ann"
            image = Image().apply {
                assets = "character/boy1/stand.png"
                runs = (1..4).map { "character/boy1/run/$it.png" }.toMutableList()
                cheers = (1..3).map { "character/boy1/cheer/$it.png" }.toMutableList()
            }
        }
        val json = app.assets.open("materialsworks/townlet1.json").bufferedReader().readText()
        townlet = Gson().fromJson(json, Townlet::class.java)
        townlet.elementData!!.dropLast(1).flatMap { it.data }.forEach {
            it.rightUnit = it.totalUnit
            it.drawCompleted = true
        }
        DataCache.instance.put(RI.KEY_TOWNLET_CARD, townlet)
        phone.open(Intent(app, TownletBigImgActivity::class.java))
    }

    // The last work coloured to the end on its screen: the street plays the run and the cheer,
    // then opens the video.
    private fun finishTownletOnStreet() {
        val last = townlet.elementData!!.last().data.first()
        DataCache.instance.put("key_draw_card", last)
        DataCache.instance.put("KEY_TOWNLET_UUID", townlet.uuid)
        phone.open(Intent(app, ColorPaintImgActivity::class.java))
        last.rightUnit = last.totalUnit
        last.drawCompleted = true
        last.notifyDrawCompleted()
        phone.back()
        waitUntil(20000) { phone.panels().isNotEmpty() }
    }

    // The street with the video dialog open, as the street opens it.
    private fun openVideo(): ShareVideoDialog {
        val street = phone.top()!!
        return ShareVideoDialog(street, View(street) as? android.view.ViewGroup ?: android.widget.FrameLayout(street), { _, _ -> }, {}).apply {
            setTownlet(townlet)
            reshow()
            phone.settle()
        }
    }

    private fun waitUntil(ms: Long, done: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (!done() && System.currentTimeMillis() < end) {
            phone.waitFor(50)
        }
        assertTrue("timed out", done())
    }

    private fun recorded() = phone.find("rlLoadingLayout").isEmpty() && (phone.view("btnSave", 0) as Button).isEnabled

    @Test
    fun streetOpensTheVideoAndPreviewPlays() {
        var t = System.currentTimeMillis()
        openStreet()
        println("open " + (System.currentTimeMillis() - t)); t = System.currentTimeMillis()
        finishTownletOnStreet()
        println("finish " + (System.currentTimeMillis() - t)); t = System.currentTimeMillis()

        assertTrue(phone.top() is TownletBigImgActivity)
        assertTrue(phone.find("imageWallDialog").isNotEmpty())
        // Once the video is made the preview plays by itself, then offers Play again.
        waitUntil(20000) { recorded() }
        println("record " + (System.currentTimeMillis() - t)); t = System.currentTimeMillis()
        assertTrue(phone.find("ivPlay").isEmpty())
        waitUntil(20000) { phone.find("ivPlay").isNotEmpty() }
        println("play " + (System.currentTimeMillis() - t)); t = System.currentTimeMillis()
        println(phone.describe())
    }
}
