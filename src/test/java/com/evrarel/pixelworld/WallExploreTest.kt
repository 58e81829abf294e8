package com.evrarel.pixelworld

import android.content.Intent
import cache.DataCache
import com.evrarel.pixelworld.bean.Image
import com.evrarel.pixelworld.bean.Townlet
import com.evrarel.pixelworld.bean.UserInfo
import com.evrarel.pixelworld.drawboard.DrawingBoardView
import com.evrarel.pixelworld.drawboard.ScaleUtil
import com.evrarel.pixelworld.ui.activity.TownletBigImgActivity
import com.evrarel.pixelworld.utils.RI
import com.google.firebase.auth.FirebaseAuth
import com.google.gson.Gson
import org.junit.Test
import org.robolectric.RuntimeEnvironment

class WallExploreTest : AppTestBase() {
    private fun drawStreet() {
        val view = phone.view("drawingImgView", 0)
        val bitmap = android.graphics.Bitmap.createBitmap(view.width, view.height, android.graphics.Bitmap.Config.ARGB_8888)
        view.draw(android.graphics.Canvas(bitmap))
    }
    @Test
    fun explore() {
        val app = RuntimeEnvironment.getApplication()
        FirebaseAuth.getInstance().signInAnonymously()
        UserInfo.currUserInfo = UserInfo().apply {
            name = "Ann"
            image = Image().apply {
                assets = "character/boy1/stand.png"
                runs = (1..4).map { "character/boy1/run/$it.png" }.toMutableList()
                cheers = (1..3).map { "character/boy1/cheer/$it.png" }.toMutableList()
            }
        }
        val townlet = Gson().fromJson(app.assets.open("materialsworks/townlet1.json").bufferedReader().readText(), Townlet::class.java)
        DataCache.instance.put(RI.KEY_TOWNLET_CARD, townlet)
        phone.open(Intent(app, TownletBigImgActivity::class.java))
        phone.waitFor(300)
        drawStreet()
        phone.touch("drawingImgView", 200f, 450f)
        phone.waitFor(300)
        println("=== card\n" + phone.describe())
        phone.tap("llColorDialog", 0)
        phone.waitFor(1500)
        println("=== colour\n" + phone.describe())
        val board = phone.view("drawingBoardView", 0) as DrawingBoardView
        val units = board.getUnits()!!
        val cols = units[0].size
        val rows = units.size
        val size = ScaleUtil.calcIntScale(board.width, board.height, cols, rows)
        val offset = ScaleUtil.centerPoint(board.width, board.height, size, cols, rows)
        for (n in 1..board.getColorPool().size) {
            if (board.colorMod.index != n) phone.tap("ivNumBg", n - 1)
            units.flatMap { it.toList() }.filter { it.hasColor && it.index.toInt() == n && !it.isRightColor }.forEach {
                phone.touch("drawingBoardView", offset.x + (it.x + 0.5f) * size, offset.y + (it.y + 0.5f) * size)
            }
        }
        phone.waitFor(3000)
        println("=== coloured\n" + phone.describe())
        phone.dialogs().forEach { it.dismiss() }
        phone.back()
        phone.waitFor(1000)
        drawStreet()
        println("=== street\n" + phone.describe())
        phone.touch("drawingImgView", 200f, 450f)
        phone.waitFor(300)
        println("=== card2\n" + phone.describe())
        phone.tap("llColorDialog", 0)
        phone.waitFor(500)
        println("=== wall\n" + phone.describe())
        phone.shot("/tmp/build-wall/wall.png")
        phone.tap("btnReplay", 0)
        phone.waitFor(1000)
        phone.shot("/tmp/build-wall/replay.png")
        phone.waitFor(2500)
        phone.tap("btnSave", 0)
        phone.waitFor(500)
        println("=== saved " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast())
        phone.tap("btnShare", 0)
        phone.waitFor(2500)
        println("=== shared\n" + phone.describe())
        phone.back()
        println("=== back\n" + phone.describe())
        phone.tap("btnHome", 0)
        println("=== home\n" + phone.describe())
    }
}
