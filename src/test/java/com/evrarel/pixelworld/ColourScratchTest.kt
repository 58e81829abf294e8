package com.evrarel.pixelworld

import com.evrarel.pixelworld.drawboard.DrawingBoardView
import com.evrarel.pixelworld.utils.RI
import com.google.firebase.auth.FirebaseAuth
import org.junit.Test
import org.robolectric.RuntimeEnvironment

class ColourScratchTest : AppTestBase() {
    @Test
    fun scratch() {
        FirebaseAuth.getInstance().signInAnonymously()
        RI.savePrefs(RuntimeEnvironment.getApplication(), "key.access.privacy", true)
        RI.savePrefs(RuntimeEnvironment.getApplication(), "key.first.launch", false)
        val app = RuntimeEnvironment.getApplication()
        com.evrarel.pixelworld.bean.UserInfo.currUserInfo = com.evrarel.pixelworld.bean.UserInfo().apply {
            name = "Ann"
            image = com.evrarel.pixelworld.bean.Image().apply {
                assets = "character/boy1/stand.png"
                runs = (1..4).map { "character/boy1/run/$it.png" }.toMutableList()
                cheers = (1..3).map { "character/boy1/cheer/$it.png" }.toMutableList()
            }
        }
        val json = app.assets.open("materialsworks/townlet1.json").bufferedReader().readText()
        val townlet = com.google.gson.Gson().fromJson(json, com.evrarel.pixelworld.bean.Townlet::class.java)
        cache.DataCache.instance.put(RI.KEY_TOWNLET_CARD, townlet)
        phone.open(android.content.Intent(app, com.evrarel.pixelworld.ui.activity.TownletBigImgActivity::class.java))
        phone.waitFor(1500)
        val v = phone.view("drawingImgView", 0); v.draw(android.graphics.Canvas(android.graphics.Bitmap.createBitmap(v.width, v.height, android.graphics.Bitmap.Config.ARGB_8888)))
        println("=== street\n" + phone.describe())
        phone.touch("drawingImgView", 200f, 450f); phone.waitFor(300)
        phone.tap("llColorDialog", 0)
        println("=== colour\n" + phone.describe())
        val b = phone.view("drawingBoardView", 0) as DrawingBoardView
        println("board " + b.width + "x" + b.height)
        phone.touch("drawingBoardView", 180f, 200f)
        phone.touch("drawingBoardView", 160f, 200f)
        println("pool " + b.getColorPool().map { "${it.count}/${it.rightCount}" })
        phone.waitFor(600)
        phone.shot("/tmp/colour-start/s1.png")
        phone.back(); phone.waitFor(500)
        println("=== back\n" + phone.describe())
        phone.shot("/tmp/colour-start/s2.png")
        phone.dialogs().forEach { phone.back() }
        phone.waitFor(500)
        phone.touch("drawingImgView", 200f, 450f); phone.waitFor(300)
        println("=== card\n" + phone.describe())
        phone.tap("llColorDialog", 0)
        val b2 = phone.view("drawingBoardView", 0) as DrawingBoardView
        println("pool2 " + b2.getColorPool().map { "${it.count}/${it.rightCount}" })
        phone.waitFor(600)
        phone.shot("/tmp/colour-start/s3.png")
    }
}
