/*
 * Opens the colouring screen on the tree work the way the street's card does, through the data
 * cache. It checks painting by touch, picking and locating a colour, the four tools, reset,
 * leaving and finishing. Cells are found through the board's units and colour pool, so no test
 * hard-codes which number a colour has; the colours with the fewest and the most cells supply two
 * numbers to work with. Leaving and finishing are checked through the events Changes collects, the
 * fields saved on the work, its progress picture and the remote documents.
 */
package com.evrarel.pixelworld

import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Looper
import android.view.View
import android.widget.TextView
import cache.DataCache
import com.evrarel.pixelworld.bean.DrawWork
import com.evrarel.pixelworld.color.data.DrawingUnit
import com.evrarel.pixelworld.drawboard.ScaleUtil
import com.evrarel.pixelworld.drawboard.SourceDrawHelper
import com.evrarel.pixelworld.firebase.AuthManager
import com.evrarel.pixelworld.firebase.FirestoreRepository
import com.evrarel.pixelworld.ui.activity.ColorPaintImgActivity
import com.evrarel.pixelworld.ui.widget.RibbonView
import com.evrarel.pixelworld.utils.CommonUtil
import com.evrarel.pixelworld.utils.GameProps
import com.google.firebase.auth.FirebaseAuth
import com.hwangjr.rxbus.annotation.Subscribe
import com.hwangjr.rxbus.annotation.Tag
import com.hwangjr.rxbus.thread.EventThread
import eventbus.AppEventBus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import java.time.Duration

class ColorPaintImgActivityTest : AppTestBase() {

    // The tree of the first townlet (townlet1.json): red fruit, green crown, brown trunk.
    private val treeUuid = "t1w2_5_8_24_1_0"
    /**
     * Stored in the cache beside the card. It is also one of the keys of the remote documents read
     * after leaving.
     */
    private val townletUuid = "townlet-1"

    @Before
    fun signedInWithNoProps() {
        FirebaseAuth.getInstance().signInAnonymously()
        // Tool counts are static, so they are zeroed here and each test raises only the one it
        // spends.
        GameProps.wandCount = 0
        GameProps.magicBrushCount = 0
        GameProps.brushCount = 0
        GameProps.bucketCount = 0
    }

    /**
     * A new DrawWork with only its id and bundled picture set. Any progress the screen shows must
     * come from elsewhere, which the reopening check relies on.
     */
    private fun bundledWork(uuid: String = treeUuid, asset: String = "townlet1/work_2.png") = DrawWork().apply {
        this.uuid = uuid
        assets = asset
    }

    // As the street's work card does before it starts the screen.
    private fun open(work: DrawWork): ColorPaintImgActivity {
        // The screen is started with an empty intent, so the card and townlet id must be in the
        // cache first.
        DataCache.instance.put("key_draw_card", work)
        DataCache.instance.put("KEY_TOWNLET_UUID", townletUuid)
        phone.open(Intent(RuntimeEnvironment.getApplication(), ColorPaintImgActivity::class.java))
        return phone.top() as ColorPaintImgActivity
    }


    /**
     * Numbers are 1-based while the pool is 0-based, so colour n is pool[n - 1] and swatch
     * position n - 1.
     */
    private fun cellsOf(number: Int): List<DrawingUnit> =
        units.flatMap { it.toList() }.filter { it.hasColor && it.index.toInt() == number }

    // The number of the colour with the fewest cells, and of the one with the most.
    private fun smallestColour() = (1..board.getColorPool().size).minByOrNull { cellsOf(it).size }!!
    /**
     * Both scan the numbers from 1 to the pool size and return the first number on a tie.
     */
    private fun largestColour() = (1..board.getColorPool().size).maxByOrNull { cellsOf(it).size }!!

    // The first unfinished colour is picked on opening; a tap on the picked one would locate it.
    private fun pickColour(number: Int) {
        if (board.colorMod.index != number) phone.tap("ivNumBg", number - 1)
    }

    // A prop tap counts only 400 ms after the last accepted one; the finger waits that long.
    private fun tapProp(position: Int) {
        // Zeroing the static last-click time makes the guard see a long gap, so the tap is
        // accepted with no real wait.
        ReflectionHelpers.setStaticField(CommonUtil::class.java, "lastClickTime", 0L)
        phone.tap("flProps", position)
    }

    private fun swatchLabels() = phone.find("ivNumBg").map {
        val label = (it.parent as View).findViewById<TextView>(R.id.tvNum)
        // A swatch whose number label is hidden is read as ticked.
        if (label.visibility == View.VISIBLE) label.text.toString() else "ticked"
    }

    private fun rightCount(number: Int) = board.getColorPool()[number - 1].rightCount

    @Test
    fun opensTheWorkNumberedGreyAndPaintsARightCellByTouch() {
        open(bundledWork())

        val pool = board.getColorPool()
        assertEquals(3, pool.size)
        assertEquals(listOf("1", "2", "3"), swatchLabels())
        // Before any touch, every coloured cell is unpainted and carries one of the three numbers.
        assertTrue(units.flatMap { it.toList() }.filter { it.hasColor }.all { !it.isDrawed && it.index in 1..3 })

        val number = largestColour()
        pickColour(number)
        val cell = cellsOf(number).first()
        touchCell(cell)

        assertTrue(cell.isRightColor)
        assertEquals(pool[number - 1].color, cell.drawColor)
        assertEquals(1, rightCount(number))
    }

    @Test
    fun aWrongColourLeavesTheCellUnpaintedAndUncounted() {
        open(bundledWork())
        val other = largestColour()
        val number = smallestColour()
        pickColour(number)

        // A cell of another number, touched while the smallest colour is picked.
        val cell = cellsOf(other).first()
        touchCell(cell)

        assertFalse(cell.isRightColor)
        assertEquals(0, rightCount(other))
        assertEquals(0, rightCount(number))
    }

    @Test
    fun tappingThePickedColourAgainBringsItsCellToTheCentre() {
        open(bundledWork())
        val number = smallestColour()
        // The cell size that fits the 16 by 16 grid, kept for comparison with the size after
        // locating.
        val fitted = ScaleUtil.calcIntScale(board.width, board.height, 16, 16).toFloat()
        pickColour(number)
        // A second tap on the swatch already picked locates the colour instead of picking it.
        phone.tap("ivNumBg", number - 1)

        // Zoomed in, with the first cell of the colour on screen where the finger finds it.
        val size = ReflectionHelpers.getField<Float>(board, "cellSize")
        val cell = cellsOf(number).first()
        val x = ReflectionHelpers.getField<Float>(board, "offsetX") + (cell.x + 0.5f) * size
        val y = ReflectionHelpers.getField<Float>(board, "offsetY") + (cell.y + 0.5f) * size
        // A size larger than the fitted one means the board zoomed in. A point inside the board's
        // bounds means the cell is on screen.
        assertTrue(size > fitted)
        assertTrue(x in 0f..board.width.toFloat() && y in 0f..board.height.toFloat())
        // Touching the computed point paints the cell, so the computed position matches where the
        // board draws it.
        phone.touch("drawingBoardView", x, y)
        assertTrue(cell.isRightColor)
    }

    @Test
    fun aFinishedColourIsTickedAndTheNextUnfinishedOneIsPicked() {
        open(bundledWork())
        val number = smallestColour()
        pickColour(number)

        cellsOf(number).forEach { touchCell(it) }
        // The palette is laid out again on the next frame.
        phone.waitFor(50)

        assertEquals("ticked", swatchLabels()[number - 1])
        assertTrue(board.getColorPool()[number - 1].completed)
        // The board stays on plain colour fill, and the picked number moves to one still
        // unfinished.
        assertTrue(board.colorMod.isColorFill())
        assertTrue(board.colorMod.index != number && !board.getColorPool()[board.colorMod.index - 1].completed)
    }

    @Test
    fun theWandColoursEveryCellOfTheTappedNumberAndSpendsOne() {
        GameProps.wandCount = 2
        open(bundledWork())
        val number = largestColour()

        // Prop positions are 0 wand, 1 magic brush, 2 pixel gun and 3 bucket.
        tapProp(0)
        // No colour is picked first, so the wand uses the number of the touched cell.
        touchCell(cellsOf(number).first())

        // Every cell of that number is now right, not only the touched one, at a cost of one wand.
        assertTrue(cellsOf(number).all { it.isRightColor })
        assertEquals(1, GameProps.wandCount)
        assertEquals("1", (phone.find("tvNum").first() as TextView).text.toString())
    }

    @Test
    fun theMagicBrushColoursTheCellsASlideCrossesWithTheirOwnColoursForOneUse() {
        GameProps.magicBrushCount = 3
        open(bundledWork())
        // Row 8 of the tree: green, red at the middle, green.
        val row = units[8].filter { it.hasColor }

        tapProp(1)
        val (x1, y) = cellCentre(row.first())
        val (x2, _) = cellCentre(row.last())
        // One drag with the magic brush, from the row's first coloured cell to its last.
        phone.drag("drawingBoardView", x1, y, x2, y)

        assertTrue(row.all { it.isRightColor })
        // The row holds more than one number, so each cell got its own colour, not the picked one.
        assertTrue(row.map { it.index }.toSet().size > 1)
        // The whole slide spends one use, taking the count from 3 to 2.
        assertEquals(2, GameProps.magicBrushCount)
    }

    @Test
    fun thePixelGunColoursThePatchAroundTheCellAndSpendsOne() {
        GameProps.brushCount = 1
        open(bundledWork())
        // Row 5, column 8, because units is indexed by row first.
        val centre = units[5][8]

        tapProp(2)
        touchCell(centre)

        val patch = units.flatMap { it.toList() }.filter { it.hasColor && it.isRightColor }
        // 37 coloured cells are painted, all within three cells of the centre on both axes.
        assertEquals(37, patch.size)
        assertTrue(patch.all { Math.abs(it.x - centre.x) <= 3 && Math.abs(it.y - centre.y) <= 3 })
        assertEquals(0, GameProps.brushCount)
        // The last one spent, the tool is put down.
        assertTrue(board.colorMod.isColorFill())
    }

    @Test
    fun theBucketColoursTheConnectedCellsOfTheNumberOnly() {
        GameProps.bucketCount = 1
        open(bundledWork())
        val red = smallestColour()
        val redCells = cellsOf(red)

        tapProp(3)
        // The bucket fills outward from the touched red cell through adjoining cells of the same
        // number.
        touchCell(redCells.first())

        // The fruit lie apart, so only the tapped one is coloured.
        assertEquals(1, redCells.count { it.isRightColor })
        // One right cell and a right count of 1 show that the touched fruit's region is that
        // single cell.
        assertEquals(1, rightCount(red))
        assertEquals(0, GameProps.bucketCount)
    }

    @Test
    fun resetClearsEveryPaintedCell() {
        GameProps.wandCount = 1
        open(bundledWork())
        tapProp(0)
        touchCell(cellsOf(largestColour()).first())

        phone.tap("btnReset", 0)

        // Reset clears the cells' painted flags, every colour's right count, the trail bytes and
        // the helper's right paths.
        assertTrue(units.flatMap { it.toList() }.none { it.isDrawed })
        assertTrue(board.getColorPool().all { it.rightCount == 0 })
        assertEquals(null, board.getTrailBytes())
        // The helper is private to the board, so reflection reaches its paths.
        assertTrue(ReflectionHelpers.getField<SourceDrawHelper>(board, "helper").getRightPaths().isEmpty())
    }

    @Test
    fun backButtonLeavesTheScreen() {
        open(bundledWork())

        phone.tap("btnBack", 0)
        assertTrue(phone.top() == null)
    }

    /**
     * Collects the works posted under the changed and completed tags. Delivery is on the main
     * thread, so a test idles the main looper before reading the lists.
     */
    class Changes {
        val works = mutableListOf<DrawWork>()
        val completed = mutableListOf<DrawWork>()

        @Subscribe(thread = EventThread.MAIN_THREAD, tags = [Tag("draw-workimg-changed")])
        fun changed(event: DrawWork.DrawWorkChangedEvent) {
            works.add(event.drawWork)
        }

        @Subscribe(thread = EventThread.MAIN_THREAD, tags = [Tag("draw-workimg-completed")])
        fun completed(event: DrawWork.DrawWorkCompletedEvent) {
            completed.add(event.drawWork)
        }
    }

    @Test
    fun leavingSavesTheProgressAndReopeningShowsIt() {
        val changes = Changes()
        // Registered on the shared bus and unregistered in finally, so a failing test leaves no
        // collector behind for the next one.
        AppEventBus.instance.register(changes)
        try {
            val work = bundledWork()
            open(work)
            val number = largestColour()
            pickColour(number)
            val cells = cellsOf(number).take(3)
            cells.forEach { touchCell(it) }
            // A cell of the smallest colour, touched while the largest is picked, so it is painted
            // wrong.
            val wrong = cellsOf(smallestColour()).first()
            touchCell(wrong)
            val colour = board.getColorPool()[number - 1].color
            val total = units.sumOf { row -> row.count { it.hasColor } }

            // Leaving by back is what saves the progress.
            phone.back()
            shadowOf(Looper.getMainLooper()).idle()

            // Exactly one change event arrives, carrying the opened work.
            assertEquals(listOf(work), changes.works)
            // Only the three right cells count.
            assertEquals(3L, work.rightUnit)
            assertEquals(total.toLong(), work.totalUnit)
            assertFalse(work.drawCompleted)
            // The trail holds all four touched cells, right and wrong alike, in 32 bytes.
            assertEquals(32, work.drawPath!!.size)
            // The progress picture the street shows: right cells in colour, the rest grey.
            val progress = work.drawCacheFile.inputStream().use { BitmapFactory.decodeStream(it) }
            // The picture has one pixel per cell, so a cell's x and y locate its pixel. The right
            // cell shows its colour and the wrong cell stays grey.
            assertEquals(colour, progress.getPixel(cells[0].x.toInt(), cells[0].y.toInt()))
            assertEquals(wrong.grayColor, progress.getPixel(wrong.x.toInt(), wrong.y.toInt()))
            // The trail and its count for other devices.
            val uid = AuthManager.instance.currentUserId!!
            // Remote documents are keyed by user, townlet and work.
            val remote = FirestoreRepository.get().drawPathDocument(uid, townletUuid, treeUuid).get().result
            assertEquals(32, remote.getBlob("drawPath")!!.toBytes().size)
            val element = FirestoreRepository.get().elementDocument(uid, townletUuid, treeUuid).get().result
            // drawedCount counts every touched cell, giving 4 here against rightUnit's 3.
            assertEquals(4L, element.getLong("drawedCount"))

            // A new DrawWork with the same id reopens with the progress restored: the right cells
            // are still right, the wrong cell is painted but not right, and the count is back at
            // 3.
            open(bundledWork())
            assertTrue(cells.all { c -> units[c.y.toInt()][c.x.toInt()].isRightColor })
            assertFalse(units[wrong.y.toInt()][wrong.x.toInt()].isRightColor)
            assertTrue(units[wrong.y.toInt()][wrong.x.toInt()].isDrawed)
            assertEquals(3, rightCount(number))
        } finally {
            AppEventBus.instance.unregister(changes)
        }
    }

    @Test
    fun finishingTheWorkCelebratesSavesItAndGoesBackToTheStreet() {
        val changes = Changes()
        AppEventBus.instance.register(changes)
        try {
            // One wand for each of the three numbers is enough to finish the work.
            GameProps.wandCount = 3
            val work = bundledWork().apply { isRewardElement = true }
            open(work)
            tapProp(0)
            (1..3).forEach { touchCell(cellsOf(it).first()) }

            // Finishing fills in the work: it is marked completed, every cell is right, and a
            // completion time is set.
            assertTrue(board.isAllCompleted())
            assertTrue(work.drawCompleted)
            assertEquals(work.totalUnit, work.rightUnit)
            assertTrue(work.completeTime > 0)
            // A reward element gets its completion props set out, for the street to hand over.
            assertTrue(work.completedRewardMagicBrush > 0 && work.completedRewardWand > 0)
            // The ribbon view's private flag shows the celebration is running.
            assertTrue(ReflectionHelpers.getField<Boolean>(phone.view("rvRibbon", 0) as RibbonView, "animating"))
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(listOf(work), changes.completed)

            // Three seconds on the main looper let the celebration end and the screen close by
            // itself, leaving nothing on top.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
            phone.settle()
            assertTrue(phone.top() == null)
        } finally {
            AppEventBus.instance.unregister(changes)
        }
    }
}
