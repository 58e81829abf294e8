package com.evrarel.pixelworld

import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Looper
import cache.DataCache
import com.evrarel.pixelworld.bean.Image
import com.evrarel.pixelworld.bean.Townlet
import com.evrarel.pixelworld.bean.UserInfo
import com.evrarel.pixelworld.drawboard.DrawingBoardView
import com.evrarel.pixelworld.drawboard.ScaleUtil
import com.evrarel.pixelworld.ui.activity.ColorPaintImgActivity
import com.evrarel.pixelworld.ui.activity.TownletBigImgActivity
import com.evrarel.pixelworld.utils.BitmapUtil
import com.evrarel.pixelworld.utils.CommonUtil
import com.evrarel.pixelworld.utils.RI
import com.google.firebase.auth.FirebaseAuth
import com.google.gson.Gson
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.time.Duration

// Throwaway: records the start-command lines that colour townlet1 from its street.
class VideoScriptGenTest : AppTestBase() {
    val out = StringBuilder()
    fun tap(id: String, n: Int = 0) { ReflectionHelpers.setStaticField(CommonUtil::class.java, "lastClickTime", 0L); out.append("wait 500\ntap $id $n\n"); phone.tap(id, n) }
    fun touch(id: String, x: Float, y: Float) { out.append("touch $id ${x} ${y}\n"); phone.touch(id, x, y) }
    fun pause(ms: Long) { out.append("wait $ms\n"); phone.waitFor(ms) }

    @Test
    fun gen() {
        val app = RuntimeEnvironment.getApplication()
        FirebaseAuth.getInstance().signInAnonymously()
        UserInfo.currUserInfo = UserInfo().apply { name = "Ann"; image = Image().apply { assets = "character/boy1/stand.png"; runs = (1..4).map { "character/boy1/run/$it.png" }.toMutableList(); cheers = (1..3).map { "character/boy1/cheer/$it.png" }.toMutableList() } }
        val json = app.assets.open("materialsworks/townlet1.json").bufferedReader().readText()
        val townlet = Gson().fromJson(json, Townlet::class.java)
        DataCache.instance.put(RI.KEY_TOWNLET_CARD, townlet)
        phone.open(Intent(app, TownletBigImgActivity::class.java))
        phone.waitFor(500)
        val maxH = townlet.elementData!!.maxOf { it.height }
        val scale = BitmapUtil.getHeightPixels().toFloat() / maxH
        for (el in townlet.elementData!!) for (w in el.data.filter { it.clickable }) {
            val bmp = BitmapFactory.decodeStream(app.assets.open("materialsworks/" + w.assets))
            var px = -1; var py = -1
            var best = 1e9f
            for (y in 0 until bmp.height) for (x in 0 until bmp.width) if ((bmp.getPixel(x, y) ushr 24) != 0) { val d = (x - bmp.width / 2f) * (x - bmp.width / 2f) + (y - bmp.height / 2f) * (y - bmp.height / 2f); if (d < best) { best = d; px = x; py = y } }
            touch("drawingImgView", (w.workWidth + w.mapx + px + 0.5f) * scale, (w.mapy + py + 0.5f) * scale)
            pause(500)
            println("after street touch: $px $py $scale " + phone.describe())
            tap("llColorDialog")
            pause(1000)
            println("colour: " + phone.top())
            val board = phone.view("drawingBoardView", 0) as DrawingBoardView
            val units = board.getUnits()!!
            val cols = units[0].size; val rows = units.size
            val size = ScaleUtil.calcIntScale(board.width, board.height, cols, rows)
            val off = ScaleUtil.centerPoint(board.width, board.height, size, cols, rows)
            for (number in 1..board.getColorPool().size) {
                if (board.colorMod.index != number) tap("ivNumBg", number - 1)
                units.flatMap { it.toList() }.filter { it.hasColor && it.index.toInt() == number }.forEach {
                    touch("drawingBoardView", off.x + (it.x + 0.5f) * size, off.y + (it.y + 0.5f) * size)
                }
            }
            pause(4000)
            println("back: " + phone.top() + " dialogs " + phone.dialogs().map { phone.dialogName(it) } + " progress " + townlet.rightUnit + "/" + townlet.totalUnit)
            pause(3000)
        }
        pause(20000)
        println("panels " + phone.panels().size)
        File("/tmp/video-cmds2.txt").writeText(out.toString())
    }
}
