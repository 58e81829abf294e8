/*
 * Shared base for the app tests. It gives each test a fresh Phone, the running application, and
 * helpers that read view text, name dialogs, wait for work and turn a board cell into a screen
 * point. Before each test it loads the graphics library and empties shared state, so tests do not
 * depend on their order. The board helpers need a colouring screen open.
 */
package com.evrarel.pixelworld

import android.graphics.Bitmap
import android.widget.TextView
import cache.TownletCacheHolder
import com.evrarel.pixelworld.color.data.DrawingUnit
import com.evrarel.pixelworld.drawboard.DrawingBoardView
import com.evrarel.pixelworld.drawboard.ScaleUtil
import com.evrarel.pixelworld.utils.GameProps
import com.android.billingclient.api.BillingClient
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.functions.GameServer
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * One Robolectric configuration for every test (the JNI libraries load into one class loader), and
 * a fresh install: the stand-ins' state is static, so it is emptied before each test.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = Phone.SCREEN, shadows = [Phone.MediaScanner::class])
abstract class AppTestBase {

    /**
     * JUnit builds a new instance for every test method, so each test gets its own Phone.
     */
    val phone = Phone()
    val app get() = RuntimeEnvironment.getApplication()

    fun text(id: String, n: Int = 0) = (phone.view(id, n) as TextView).text.toString()

    fun dialogNames() = phone.dialogs().map { phone.dialogName(it) }

    // Lets the main looper and background work run until the check holds, for at most ms.
    fun waitUntil(ms: Long = 10_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        // Polls every 50 ms. The last assert checks once more, so a condition that turns true at
        // the deadline still passes.
        while (!done() && System.currentTimeMillis() < end) phone.waitFor(50)
        assertTrue("timed out", done())
    }

    @Before
    fun freshInstall() {
        // Graphics' native library loads here, on the test thread, before the app's background work.
        Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
        FirebaseAuth.reset()
        FirebaseFirestore.reset()
        GameServer.paidOrders.clear()
        BillingClient.testPurchases.clear()
        TownletCacheHolder.instance.clear()
    }

    // The four tools' counts: brush, bucket, magic brush, wand.
    fun props() = listOf(GameProps.brushCount, GameProps.bucketCount, GameProps.magicBrushCount, GameProps.wandCount)

    // The colouring screen's board and its cells.
    val board get() = phone.view("drawingBoardView", 0) as DrawingBoardView
    /**
     * Throws until the board has loaded a work, because the units are null before then.
     */
    val units get() = board.getUnits()!!

    // The board shows the grid fitted and centred, whole pixels a cell.
    fun touchCell(unit: DrawingUnit) {
        val (x, y) = cellCentre(unit)
        phone.touch("drawingBoardView", x, y)
    }

    fun cellCentre(unit: DrawingUnit): Pair<Float, Float> {
        // units holds rows, so a cell is units[y][x], and the column count comes from the first
        // row.
        val cols = units[0].size
        val rows = units.size
        val size = ScaleUtil.calcIntScale(board.width, board.height, cols, rows)
        val offset = ScaleUtil.centerPoint(board.width, board.height, size, cols, rows)
        // Worked example: with cell size 60 and offset (60, 270), the cell at x 2, y 3 is touched
        // at (60 + 2.5 × 60, 270 + 3.5 × 60) = (210, 480). That is its middle, clear of the
        // neighbouring cells.
        return Pair(offset.x + (unit.x + 0.5f) * size, offset.y + (unit.y + 0.5f) * size)
    }
}
