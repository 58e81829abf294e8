/*
 * Opens the wall screen for a finished work of the bundled first townlet. The work's trail is
 * built from its own picture, every coloured cell once, bottom row first. The work is saved and
 * handed over through DataCache, and the test waits until the screen shows a bitmap. The tests
 * then compare that bitmap with the source picture pixel by pixel, step the replay frame by frame
 * with the Choreographer paused, and check the gallery file. They also check the share: its
 * upload, its app row, the reward and the reused link.
 */
package com.evrarel.pixelworld

import android.content.Intent
import android.content.pm.PackageInfo
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.os.Environment
import android.os.Looper
import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import app.help.RewardDialogFragment
import cache.DataCache
import cache.TownletCacheHolder
import com.evrarel.pixelworld.bean.DrawWork
import com.evrarel.pixelworld.bean.Townlet
import com.evrarel.pixelworld.color.data.ColorPath
import com.evrarel.pixelworld.firebase.AuthManager
import com.evrarel.pixelworld.firebase.FirestoreRepository
import com.evrarel.pixelworld.server.StandInServer
import com.evrarel.pixelworld.ui.activity.PaintingWallActivity
import com.evrarel.pixelworld.utils.RI
import com.evrarel.pixelworld.utils.StorageUtils
import com.google.firebase.auth.FirebaseAuth
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowMediaScannerConnection
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

/**
 * Each test opens the wall itself, since it needs a signed-in user and a finished work.
 */
class PaintingWallActivityTest : AppTestBase() {

    private lateinit var townlet: Townlet
    private lateinit var work: DrawWork
    /**
     * The work's picture as bundled, which the shown and replayed bitmaps are compared with.
     */
    private lateinit var origin: Bitmap

    /**
     * A finished work of the bundled first townlet, its trail saved as the colouring screen saves
     * it (every coloured cell once, bottom row first), handed over as DrawWorkDialog does.
     */
    private fun openWall() {
        FirebaseAuth.getInstance().signInAnonymously()
        // The bundled townlet data, parsed with Gson into the same type the app uses.
        townlet = Gson().fromJson(app.assets.open("materialsworks/townlet1.json").bufferedReader().readText(), Townlet::class.java)
        work = townlet.elementData!![0].data[0]
        origin = BitmapFactory.decodeStream(app.assets.open("materialsworks/" + work.assets))
        val paths = ArrayList<ColorPath>()
        for (y in origin.height - 1 downTo 0) {
            for (x in 0 until origin.width) {
                val color = origin.getPixel(x, y)
                // Fully transparent cells are not part of the picture, so they get no trail entry.
                if (Color.alpha(color) != 0) paths.add(ColorPath(x.toShort(), y.toShort(), color))
            }
        }
        work.uploadDrawPath(DrawWork.convertPathsToTrailStr(paths))
        work.drawCompleted = true
        // Marked complete with every unit right, so the wall treats the work as finished.
        work.rightUnit = work.totalUnit
        // Saved so the wall and later queries find the trail and state.
        work.saveDB()
        DataCache.instance.put(RI.KEY_DRAW_CARD, work)
        DataCache.instance.put(RI.KEY_DRAW_TOWNLET_UUID, townlet.uuid!!)
        phone.open(Intent(app, PaintingWallActivity::class.java))
        // The picture is drawn after opening, so the test waits for a bitmap.
        waitUntil { shown() != null }
    }

    /**
     * Null until the work's image view holds a bitmap.
     */
    private fun shown(): Bitmap? = ((phone.view("ivWork", 0) as ImageView).drawable as? BitmapDrawable)?.bitmap

    /**
     * Only origin's size is compared, so a larger bitmap passes if its top-left area matches.
     */
    private fun sameAsOrigin(bitmap: Bitmap): Boolean =
        (0 until origin.height).all { y -> (0 until origin.width).all { x -> bitmap.getPixel(x, y) == origin.getPixel(x, y) } }

    /** Moves the clock a frame at a time. */
    private fun idle(ms: Long) = repeat((ms / 16).toInt()) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16)) }

    /** The share runs until the app row shows or ShareActivity opens. */
    private fun share() {
        phone.tap("btnShare", 0)
        // With no social app installed ShareActivity opens at once; otherwise the app row appears.
        waitUntil { phone.top() is ShareActivity || phone.find("rvShare").isNotEmpty() }
    }

    @Test
    fun showsTheFinishedPictureBackAndHome() {
        FirebaseAuth.getInstance().signInAnonymously()
        // The map sits under the wall, so back and home have a screen to return to.
        phone.open(Intent(app, MapActivity::class.java))
        val map = phone.top()
        openWall()

        assertTrue(phone.top() is PaintingWallActivity)
        assertTrue(sameAsOrigin(shown()!!))
        // Not shared yet: the reward badge shows.
        assertEquals(1, phone.find("ivReward").size)
        assertTrue(phone.find("rvShare").isEmpty())

        phone.tap("btnBack", 0)
        // Back returns to the same map instance.
        assertSame(map, phone.top())

        openWall()
        phone.tap("btnHome", 0)
        assertSame(map, phone.top())
        // Home returns to the map without finishing it.
        assertFalse(phone.top()!!.isFinishing)
    }

    @Test
    fun replayPaintsTheTrailInOrderToTheEnd() {
        openWall()
        // Frames come only as the test moves the clock.
        ShadowChoreographer.setPaused(true)
        // The replay starts from a board with every cell in its grey form.
        phone.tap("btnReplay", 0)
        idle(1500)
        val board = shown()!!
        // Halfway: the bottom rows are painted, the top ones still grey.
        assertFalse(sameAsOrigin(board))
        // The first coloured cell of the bottom row, which the trail paints early.
        val bottom = (0 until origin.width).first { Color.alpha(origin.getPixel(it, origin.height - 1)) != 0 }
        assertEquals(origin.getPixel(bottom, origin.height - 1), board.getPixel(bottom, origin.height - 1))
        // The first coloured cell in reading order from the top whose red and green differ, so its
        // grey form cannot match it.
        val top = (0 until origin.height).flatMap { y -> (0 until origin.width).map { x -> x to y } }
            .first { (x, y) -> Color.alpha(origin.getPixel(x, y)) != 0 && Color.red(origin.getPixel(x, y)) != Color.green(origin.getPixel(x, y)) }
        assertNotEquals(origin.getPixel(top.first, top.second), board.getPixel(top.first, top.second))

        idle(2000)
        // Replay paints into the bitmap already shown, and after 2000 more ms it is complete.
        assertSame(board, shown())
        assertTrue(sameAsOrigin(board))
    }

    @Test
    fun saveWritesThePictureToTheGallery() {
        openWall()
        val file = File(StorageUtils.getGalleryPath(), "PixelFun${work.uuid}.jpg")
        // Deleted first, so the file read below can only come from this save.
        file.delete()
        phone.tap("btnSave", 0)
        // The save runs in the background, and its toast marks the end.
        waitUntil { ShadowToast.getTextOfLatestToast() == app.getString(R.string.saved_gallery) }

        val saved = file.inputStream().use { BitmapFactory.decodeStream(it) }
        assertNotNull(saved)
        val frame = phone.view("cvContent", 0)
        assertEquals(frame.width, saved.width)
        // The saved image is the size of the content frame, not of the work's picture.
        assertEquals(frame.height, saved.height)
        // The file is passed to the media scanner so the gallery lists it.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(file.path))
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), file.parentFile)
    }

    @Test
    fun shareUploadsThenOpensTheAppRowAndTheChosenApp() {
        // An installed social app makes the share show the app row instead of the generic share.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.whatsapp" })
        openWall()
        share()

        // The share server's link to the uploaded picture is kept with the work.
        val url = work.shareUrl!!
        // The link lies under the server's shared path and ends in .jpg.
        assertTrue(url.startsWith(StandInServer.baseUrl + "/shared/") && url.endsWith(".jpg"))
        // The link is also saved with the work in the local cache.
        val stored = TownletCacheHolder.instance.query(DrawWork::class.java) { it.equalTo("uuid", work.uuid) }!!.first()
        assertEquals(url, stored.shareUrl)
        // The progress views are back to the plain button.
        assertEquals(View.VISIBLE, phone.view("btnShare", 0).visibility)
        assertTrue(phone.find("btnShareWave").isEmpty() && phone.find("ivLoading").isEmpty())

        // The row: the installed app, then the generic share. The adapter ignores taps within 400 ms.
        val row = phone.view("rvShare", 0) as RecyclerView
        // One item for the installed app and one for the generic share.
        assertEquals(2, row.adapter!!.itemCount)
        // 450 ms is past the 400 ms during which the adapter ignores taps.
        phone.waitFor(450)
        row.getChildAt(0).performClick()
        phone.settle()

        assertTrue(phone.top() is ShareActivity)
        val sent = phone.outside.last()
        assertEquals("com.whatsapp", sent.`package`)
        // The message sent to the app carries the share link.
        assertEquals(app.getString(R.string.share_work_msg, url), sent.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun aSharedWorkGetsItsRewardOnceAndASecondShareReusesTheLink() {
        openWall()
        // The prop counts before sharing.
        val before = props()
        share()
        // No social app is installed: the generic share opens at once.
        assertTrue(phone.top() is ShareActivity)
        phone.back()
        // Coming back from the share opens the reward dialog.
        waitUntil { phone.dialogs().isNotEmpty() }

        assertEquals(RewardDialogFragment::class.java.name, phone.dialogName(phone.dialogs()[0]))
        val reward = listOf(work.shareRewardBrush, work.shareRewardBucket, work.shareRewardMagicBrush, work.shareRewardWand)
        assertTrue(reward.all { it > 0 })
        // Each reward is added pair by pair to the count it belongs to.
        assertEquals(before.zip(reward) { a, b -> a + b }, props())
        assertTrue(phone.find("ivReward").isEmpty())
        val element = FirestoreRepository.instance.elementDocument(AuthManager.instance.currentUserId!!, townlet.uuid!!, work.uuid!!)
        // The element document records the share, and the badge is gone.
        assertEquals(true, element.get().result.getBoolean("isShare"))

        // A second share reuses the link while it is valid, and earns nothing more.
        val url = work.shareUrl
        phone.tap("btnClose", 0)
        share()
        // The same link is kept while it is valid.
        assertEquals(url, work.shareUrl)
        phone.back()
        phone.waitFor(200)
        // The second share brings no reward dialog and leaves the counts unchanged.
        assertTrue(phone.dialogs().isEmpty())
        assertEquals(before.zip(reward) { a, b -> a + b }, props())
    }
}
