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
        phone.start()
        phone.waitFor(300)
        phone.dialogs().forEach { phone.back() }
        phone.touch("lavBitmap", 122f, 338f); phone.waitFor(400)
        phone.tap("llEnter", 0); phone.waitFor(500)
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
