/*
 * Tests the townlet street screen: how it draws works and the person, its progress, the work
 * cards, NPC gifts, the reward row, rebuilding works coloured elsewhere, and how the path loads
 * are queued. openStreet signs in, sets up the user, builds townlet1 from its JSON or from the
 * map's seeded list, runs an optional prepare step, then caches the townlet and opens the street.
 * prepare runs before the street opens, so finished works, cloud documents and prop counts are
 * already in place when it loads. The checks use the street's drawn bitmap, its text fields, the
 * cloud documents and private fields of the drawing view read by reflection.
 */
package com.evrarel.pixelworld

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.os.Looper
import android.widget.ImageView
import android.widget.TextView
import app.draw.DrawPathTaskManager
import cache.DataCache
import com.evrarel.pixelworld.bean.DrawWork
import com.evrarel.pixelworld.bean.Image
import com.evrarel.pixelworld.bean.Townlet
import com.evrarel.pixelworld.bean.UserInfo
import com.evrarel.pixelworld.color.data.ColorPath
import com.evrarel.pixelworld.firebase.FirestoreRepository
import com.evrarel.pixelworld.ui.activity.PaintingWallActivity
import com.evrarel.pixelworld.ui.activity.TownletBigImgActivity
import com.evrarel.pixelworld.ui.dialog.ProgressRewardDialog
import com.evrarel.pixelworld.ui.widget.AnimProgressBar
import com.evrarel.pixelworld.ui.widget.NumberRunTextView
import com.evrarel.pixelworld.utils.GameProps
import com.evrarel.pixelworld.utils.RI
import com.evrarel.pixelworld.utils.TownletUtil
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.Blob
import com.google.gson.Gson
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.TestScheduler
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

class TownletBigImgActivityTest : AppTestBase() {

    private lateinit var townlet: Townlet
    /**
     * Both are set by openStreet; uid is the anonymous user's id and keys the cloud documents.
     */
    private lateinit var uid: String

    // Street pixels (scale 640 / 48): a point on each work and on the NPC of townlet1.
    private val work1 = 200f to 450f
    private val npc = 1227f to 480f
    /**
     * A screen pixel on the person, given as Ints because getPixel takes integers.
     */
    private val person = 80 to 430

    /**
     * The first non-NPC work of element group n; the NPC is taken from group 2.
     */
    private fun work(n: Int): DrawWork = townlet.elementData!![n].data.first { !it.isNPC }

    private fun npcWork(): DrawWork = townlet.elementData!![2].data.first { it.isNPC }

    private fun elementDoc(work: DrawWork) =
        FirestoreRepository.instance.elementDocument(uid, townlet.uuid!!, work.uuid!!)

    private fun serverProps() = FirestoreRepository.instance.propsDocument(uid).get().result

    /**
     * townlet1 as a new player's first start leaves it on the map: seeded with its reward works.
     */
    private fun seededTownlet(): Townlet {
        // Marks privacy as accepted and the first launch as done, then reads the private townlets
        // list of the map activity on top to get its townlet-1.
        RI.savePrefs(app, "key.access.privacy", true)
        RI.savePrefs(app, "key.first.launch", false)
        phone.start()
        return ReflectionHelpers.getField<List<Townlet>>(phone.top(), "townlets").first { it.uuid == "townlet-1" }
    }

    /**
     * A signed-in player enters townlet1 as the map hands it over.
     */
    private fun openStreet(seeded: Boolean = false, prepare: () -> Unit = {}) {
        FirebaseAuth.getInstance().signInAnonymously()
        uid = FirebaseAuth.getInstance().currentUser!!.uid
        UserInfo.currUserInfo = UserInfo().apply {
            name = "Ann"
            image = Image().apply {
                assets = "character/boy1/stand.png"
                runs = (1..4).map { "character/boy1/run/$it.png" }.toMutableList()
                cheers = (1..3).map { "character/boy1/cheer/$it.png" }.toMutableList()
            }
        }
        val json = app.assets.open("materialsworks/townlet1.json").bufferedReader().readText()
        // A seeded townlet keeps the reward works the first start gave it; otherwise it is a fresh
        // parse with nothing coloured.
        townlet = if (seeded) seededTownlet() else Gson().fromJson(json, Townlet::class.java)
        prepare()
        DataCache.instance.put(RI.KEY_TOWNLET_CARD, townlet)
        phone.open(Intent(app, TownletBigImgActivity::class.java))
        phone.waitFor(300)
        // Called once so the street has drawn before any test looks at it.
        drawStreet()
    }

    /** The street as the phone's screen draws it. */
    private fun drawStreet(): Bitmap {
        val view = phone.view("drawingImgView", 0)
        // An ARGB bitmap the size of the view, drawn through the view's own draw so it matches the
        // screen.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        return bitmap
    }

    /**
     * The test counts a pixel as grey when its red, green and blue are equal, which is how
     * uncoloured works show.
     */
    private fun isGrey(color: Int) = Color.red(color) == Color.green(color) && Color.green(color) == Color.blue(color)

    private fun tapStreet(point: Pair<Float, Float>) {
        phone.touch("drawingImgView", point.first, point.second)
        phone.waitFor(300)
    }

    /** What the colouring screen leaves: the work's counts, its coloured picture and the event. */
    private fun colour(work: DrawWork, right: Long) {
        work.rightUnit = right
        // The work counts as completed only when right reaches totalUnit; the asset picture is
        // copied in as the coloured result, then saved and the change announced, in that order.
        work.drawCompleted = right == work.totalUnit
        app.assets.open("materialsworks/" + work.assets).use { input ->
            work.drawCacheFile.outputStream().use { input.copyTo(it) }
        }
        work.saveDB()
        work.notifyDrawChanged()
    }

    /** The cloud's path of a work coloured on another phone: every cell in its right colour. */
    private fun paintElsewhere(work: DrawWork): Int {
        val picture = BitmapFactory.decodeStream(app.assets.open("materialsworks/" + work.assets))
        val paths = ArrayList<ColorPath>()
        // One path per pixel with that pixel's colour, so a 10 by 8 picture gives 80 paths; the
        // count is returned to use as drawedCount.
        for (y in 0 until picture.height) {
            for (x in 0 until picture.width) {
                paths.add(ColorPath(x.toShort(), y.toShort(), picture.getPixel(x, y)))
            }
        }
        // Stored as a Blob under drawPath in the work's draw path document.
        FirestoreRepository.instance.drawPathDocument(uid, townlet.uuid!!, work.uuid!!)
            .set(mapOf("drawPath" to Blob.fromBytes(DrawWork.convertPathsToTrailStr(paths)!!)))
        return paths.size
    }

    private fun finish(work: DrawWork) {
        work.drawCompleted = true
        work.rightUnit = work.totalUnit
    }

    @Test
    fun streetShowsGreyWorksThePersonAndTheTownletProgress() {
        openStreet()

        val street = drawStreet()
        assertEquals(4266, street.width)
        assertTrue(isGrey(street.getPixel(work1.first.toInt(), work1.second.toInt())))
        assertFalse(isGrey(street.getPixel(person.first, person.second)))
        assertEquals(643, (phone.view("numberProgress", 0) as AnimProgressBar).max)
        assertEquals("0%", text("tvNumberProgress"))
        assertTrue((phone.view("ivUser", 0) as ImageView).drawable != null)
    }

    @Test
    fun tappingAWorkShowsItsCard() {
        openStreet()

        tapStreet(work1)

        assertEquals("Ann", text("tvNameDialog"))
        assertEquals("0%", text("tvNumber"))
        assertEquals(app.getString(R.string.color), text("tvColorDialog"))
    }

    @Test
    fun watchOpensThePaintingWallForAFinishedWork() {
        // Finished before the street opens, so its card offers Watch instead of Color.
        openStreet { finish(work(0)) }
        tapStreet(work1)
        assertEquals(app.getString(R.string.watch), text("tvColorDialog"))

        phone.tap("llColorDialog", 0)

        assertTrue(phone.top() is PaintingWallActivity)
    }

    @Test
    fun aFinishedNpcHandsOutItsGiftOnceAndASpentBucketStaysSpent() {
        openStreet {
            finish(npcWork())
            // Makes the NPC's element document and sets the server's bucket count to 3, and starts
            // the props listener before the street opens.
            elementDoc(npcWork()).set(mapOf("drawedCount" to 0))
            FirestoreRepository.instance.propsDocument(uid).set(mapOf("bucket" to 3))
            GameProps.startSnapshotListener(uid)
        }
        // What the colouring screen does with a bucket
        GameProps.addOrSubtractBucket(-1)
        phone.waitFor(100)
        assertEquals(2L, serverProps().getLong("bucket"))

        // Taking the gift marks the element awarded, shows no panel and leaves local counts equal
        // to the server's, so the spent bucket is not restored.
        tapStreet(npc)

        assertTrue(elementDoc(npcWork()).get().result.getBoolean("wasBeAwarded")!!)
        assertEquals(true, npcWork().hasCompletedReward)
        assertTrue(phone.panels().isEmpty())
        assertEquals(serverProps().getLong("bucket")!!.toInt(), GameProps.bucketCount)
        assertEquals(serverProps().getLong("gun")!!.toInt(), GameProps.brushCount)
    }

    @Test
    fun anNpcStillToColourShowsItsCard() {
        openStreet { elementDoc(npcWork()).set(mapOf("drawedCount" to 0)) }

        tapStreet(npc)

        assertEquals(app.getString(R.string.color), text("tvColorDialog"))
        // The NPC is not finished, so the tap leaves wasBeAwarded unset.
        assertEquals(null, elementDoc(npcWork()).get().result.getBoolean("wasBeAwarded"))
    }

    @Test
    fun backFromColouringShowsTheNewPictureAndTheProgressGained() {
        openStreet()
        tapStreet(work1)
        phone.tap("llColorDialog", 0)

        // Cells of the picked colour, coloured by touch.
        val cells = units.flatMap { it.toList() }.filter { it.hasColor && it.index.toInt() == board.colorMod.index }.take(8)
        cells.forEach { touchCell(it) }
        phone.back()

        assertTrue(phone.top() is TownletBigImgActivity)
        assertEquals(listOf(ProgressRewardDialog::class.java.name), dialogNames())
        assertEquals(8L, townlet.rightUnit)
        // The street's bar, under the dialog's.
        val street = phone.find("tvNumberProgress").last() as TextView
        assertEquals(TownletUtil.getProgressText(TownletUtil.getProgress(townlet.totalUnit, 8)), street.text.toString())
        phone.waitFor(300)
        // The first work starts the street: a coloured cell shows there in colour.
        val shown = drawStreet()
        // Board cell to screen pixel: the cell's centre plus the work's map offset, times the
        // street's scale; with a scale of 640 / 48, a cell at offset 12 gives 12.5 × 13.33, about
        // pixel 166.
        val scale = shown.width / townlet.width.toFloat()
        val x = (work(0).mapx + cells[0].x + 0.5f) * scale
        val y = (work(0).mapy + cells[0].y + 0.5f) * scale
        assertFalse(isGrey(shown.getPixel(x.toInt(), y.toInt())))
    }

    @Test
    fun finishingTheLastWorkRunsThePersonAlongTheStreet() {
        // Every other work is finished up front, so colouring work(0) in full finishes the
        // townlet; the 3 s wait covers the run.
        openStreet { townlet.elementData!!.flatMap { it.data }.filter { it !== work(0) }.forEach(::finish) }
        tapStreet(work1)
        phone.tap("llColorDialog", 0)
        colour(work(0), work(0).totalUnit)
        phone.back()

        phone.tap("clContent", 0)
        phone.waitFor(3000)

        assertTrue(townlet.hasComplete)
        assertTrue(phone.view("townletScrollView", 0).scrollX > 0)
        // The run ends with the person at the street's end, all of it in the street.
        val person = BitmapFactory.decodeStream(app.assets.open("materialsworks/character/boy1/stand.png"))
        val run = ReflectionHelpers.getField<Int>(phone.view("drawingImgView", 0), "progressMax")
        // The run length progressMax is what makes the person's start, plus the run, plus the
        // person's width reach the street's width exactly; e.g. width 320, mapx 6 and a 16 wide
        // person need a run of 298.
        assertEquals(townlet.width, townlet.person!!.mapx + run + person.width)
    }

    @Test
    fun aNumberSetWhileTheLastOneRunsStaysShown() {
        val number = NumberRunTextView(app)
        // The second value is set while the first is still counting; after 2 s idle the second
        // must be what shows.
        number.setContent("500")
        number.setContent("0.05")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals("0.05", number.text.toString())
    }

    @Test
    fun aFinishedRewardWorkWaitsInTheRewardRowUntilTaken() {
        // A seeded townlet whose reward work(1) is finished but not yet taken, so the row shows 1.
        openStreet(seeded = true) {
            finish(work(1))
            elementDoc(work(1)).set(mapOf("drawedCount" to 0))
            // A new player holds no wands.
            GameProps.wandCount = 0
        }
        assertEquals("1", text("tvRewardNum"))

        phone.tap("rlReward", 0)

        // Taking the reward marks the element awarded, adds wands and removes the row.
        assertTrue(elementDoc(work(1)).get().result.getBoolean("wasBeAwarded")!!)
        // The reward's wands arrive (the first start also follows the props the server keeps).
        assertTrue(GameProps.wandCount > 0)
        assertTrue(phone.find("rlReward").isEmpty())
    }

    @Test
    fun aWorkPaintedOnAnotherPhoneIsRebuiltOnTheStreet() {
        // drawedCount matches the number of stored paths, so the street rebuilds work(0) from the
        // cloud path.
        openStreet { elementDoc(work(0)).set(mapOf("drawedCount" to paintElsewhere(work(0)))) }
        phone.waitFor(700)

        assertTrue(work(0).drawCompleted)
        // work(0) is the only work coloured, so the townlet's rightUnit equals its total.
        assertEquals(work(0).totalUnit, townlet.rightUnit)
        assertFalse(isGrey(drawStreet().getPixel(work1.first.toInt(), work1.second.toInt())))
    }

    @Test
    fun cancellingARunningPathLoadLetsTheNextWorkLoad() {
        openStreet()
        // Both works have cloud paths; the first task is cancelled and the second must still
        // finish.
        paintElsewhere(work(0))
        paintElsewhere(work(1))
        DrawPathTaskManager.instance.addTask(townlet.uuid!!, work(0))
        DrawPathTaskManager.instance.addTask(townlet.uuid!!, work(1))

        DrawPathTaskManager.instance.cancelTask(work(0))

        waitUntil { work(1).drawCompleted }
    }

    @Test
    fun aPathForAWorkWhosePictureIsMissingLetsTheNextWorkLoad() {
        openStreet()
        paintElsewhere(work(0))
        paintElsewhere(work(1))
        // The path is stored but the work now points to a picture that isn't there; the next work
        // must still load.
        work(0).assets = "townlet1/missing.png"

        DrawPathTaskManager.instance.addTask(townlet.uuid!!, work(0))
        DrawPathTaskManager.instance.addTask(townlet.uuid!!, work(1))

        waitUntil { work(1).drawCompleted }
    }

    @Test
    fun theStreetLoadsFiveWorksAtATimeThenTheRest() {
        // The loads wait until the test lets them run.
        val io = TestScheduler()
        // The IO handler is swapped only while the street opens, so just its first loads wait on
        // the test scheduler.
        RxJavaPlugins.setIoSchedulerHandler { io }
        openStreet()
        RxJavaPlugins.setIoSchedulerHandler(null)
        val view = phone.view("drawingImgView", 0)
        val works = townlet.elementData!!.sumOf { it.data.size } + townlet.bgData!!.size
        // Five works start loading at once and the rest wait in pendingWorks until those finish.
        assertEquals(works - 5, ReflectionHelpers.getField<List<DrawWork>>(view, "pendingWorks").size)

        io.triggerActions()

        // After the held actions run, every element and background work has a loaded image.
        waitUntil { ReflectionHelpers.getField<Map<String?, Any>>(view, "componentImages").size == works }
    }

    @Test
    fun theNpcGuideTakesInAGiftHangingBelowTheNpc() {
        // The NPC is 10 high at y 30; its 5-high gift moves down to y 38, 3 below the NPC.
        openStreet { npcWork().gift!!.y = 38 }
        val view = phone.view("drawingImgView", 0)
        val scale = ReflectionHelpers.getField<Float>(view, "scale")

        waitUntil { ReflectionHelpers.getField<Rect?>(view, "guideNpcRect") != null }
        val rect = ReflectionHelpers.getField<Rect>(view, "guideNpcRect")

        assertEquals(30 * scale, rect.top.toFloat(), 1f)
        // The guide spans from the NPC's top at 30 to the gift's bottom at 38 + 5 = 43, each times
        // the scale, within one pixel.
        assertEquals(43 * scale, rect.bottom.toFloat(), 1f)
    }
}
