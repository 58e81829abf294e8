/*
 * Tests the video dialog shown over a finished townlet's street, through the screens a user would
 * use. openStreet builds a signed-in user and a townlet1 with all works coloured but one, caches
 * it and opens the street. openVideo attaches a ShareVideoDialog to that street, and waitUntil
 * steps the main looper while background recording runs. Every test shares the one townlet object,
 * so its fields show what the dialog recorded, saved, uploaded or rewarded. tapLater clears the
 * click guard first, so taps that follow each other quickly are not dropped.
 */
package com.evrarel.pixelworld

import android.content.Intent
import android.media.MediaPlayer
import android.os.Looper
import cache.DataCache
import cache.TownletCacheHolder
import com.evrarel.pixelworld.bean.DrawWork
import com.evrarel.pixelworld.bean.Image
import com.evrarel.pixelworld.bean.Townlet
import com.evrarel.pixelworld.bean.UserInfo
import com.evrarel.pixelworld.ui.activity.ColorPaintImgActivity
import com.evrarel.pixelworld.ui.activity.TownletBigImgActivity
import com.evrarel.pixelworld.ui.dialog.ShareVideoDialog
import com.evrarel.pixelworld.utils.CommonUtil
import com.evrarel.pixelworld.utils.RI
import com.evrarel.pixelworld.utils.StorageUtils
import com.google.firebase.auth.FirebaseAuth
import com.google.gson.Gson
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaScannerConnection
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.time.Duration

/**
 * The townlet video over the street: it opens when the townlet is finished, previews, records the
 * MP4, saves it to the gallery, uploads and shares it, and closes.
 */
class ShareVideoDialogTest : AppTestBase() {

    /**
     * Set by openStreet; the dialog and screens change this same object, and the assertions read
     * it.
     */
    private lateinit var townlet: Townlet

    // A tap some time after the last one: the app ignores taps within 400 ms of the last, on the
    // wall clock, which the test runs ahead of.
    private fun tapLater(id: String) {
        // With the stored time at zero, the gap to now is the whole clock reading, so the tap
        // always passes the guard.
        ReflectionHelpers.setStaticField(CommonUtil::class.java, "lastClickTime", 0L)
        phone.tap(id, 0)
    }

    /**
     * The first work of the last element group: the one work openStreet leaves unfinished.
     */
    private fun lastWork() = townlet.elementData!!.last().data.first()

    // The first townlet with every work coloured but one, and its street open.
    private fun openStreet() {
        FirebaseAuth.getInstance().signInAnonymously()
        // Four run frames and three cheer frames of boy1, which the street and the video animate.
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
        // Compared by identity, so exactly one work object stays unfinished; rightUnit equal to
        // totalUnit marks a work fully coloured.
        townlet.elementData!!.flatMap { it.data }.filter { it !== lastWork() }.forEach {
            it.rightUnit = it.totalUnit
            it.drawCompleted = true
        }
        // Cached before the activity is opened, so the street opens on this townlet.
        DataCache.instance.put(RI.KEY_TOWNLET_CARD, townlet)
        phone.open(Intent(app, TownletBigImgActivity::class.java))
    }

    // The video as the street opens it, once its townlet is finished.
    private fun openVideo(): ShareVideoDialog {
        val street = phone.top() as TownletBigImgActivity
        // Built directly with no-op callbacks; setTownlet must come before reshow so the dialog
        // has something to record.
        return ShareVideoDialog(street, street.binding.containerLayout, { _, _ -> }, {}).apply {
            setTownlet(townlet)
            reshow()
            phone.settle()
        }
    }

    // Runs the main looper in 100 ms steps, letting background work run between them.
    private fun waitUntil(done: () -> Boolean) {
        // Gives up after 120 s of real time; each pass moves the looper clock 100 ms, and the 2 ms
        // sleep lets background threads progress in real time.
        val end = System.currentTimeMillis() + 120_000
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            phone.settle()
            Thread.sleep(2)
        }
        // Checked again after the loop so a timeout fails the test instead of letting it go on.
        assertTrue("timed out", done())
    }

    /**
     * Recording is done once the loading layer is gone and Save is enabled.
     */
    private fun recorded() = phone.find("rlLoadingLayout").isEmpty() && phone.view("btnSave", 0).isEnabled

    // The video made, and its preview started.
    private fun openRecordedVideo() {
        openStreet()
        openVideo()
        waitUntil { recorded() }
    }

    @Test
    fun finishedTownletOpensTheVideoThatPlays() {
        openStreet()
        // The last work coloured to the end on its screen, which then closes.
        DataCache.instance.put("key_draw_card", lastWork())
        DataCache.instance.put("KEY_TOWNLET_UUID", townlet.uuid)
        phone.open(Intent(app, ColorPaintImgActivity::class.java))
        lastWork().rightUnit = lastWork().totalUnit
        lastWork().drawCompleted = true
        lastWork().notifyDrawCompleted()
        phone.back()

        // The street plays the run and the cheer, then shows the video over itself.
        waitUntil { phone.panels().isNotEmpty() }
        assertTrue(phone.top() is TownletBigImgActivity)
        assertTrue(phone.find("imageWallDialog").isNotEmpty())
        // While the video is made, Save and Share wait; then the preview plays by itself and
        // offers Play again when the cheer is over.
        assertFalse(phone.view("btnShare", 0).isEnabled)
        waitUntil { recorded() }
        // The preview starts on its own, so no Play button shows until it ends.
        assertTrue(phone.find("ivPlay").isEmpty())
        waitUntil { phone.find("ivPlay").isNotEmpty() }
        tapLater("ivPlay")
        assertTrue(phone.find("ivPlay").isEmpty())
    }

    @Test
    fun recordingWritesTheVideoOfThisProgress() {
        openRecordedVideo()

        // A non-empty file, stamped with the progress it shows, both in memory and in the stored
        // copy, and passed to the media scanner.
        val video = townlet.tempVideoFile
        assertTrue(video.length() > 0)
        assertEquals(townlet.rightUnit, townlet.videoRightUnit)
        val stored = TownletCacheHolder.instance.query(Townlet::class.java) { it.equalTo(Townlet.KEY_UUID, townlet.uuid) }.first()
        assertEquals(townlet.rightUnit, stored.videoRightUnit)
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(video.absolutePath))
        assertTrue(phone.view("btnShare", 0).isEnabled)
    }

    @Test
    fun noNewRecordingUntilTheProgressChanges() {
        openRecordedVideo()
        val video = townlet.tempVideoFile
        // Marks the file with time 1000: reopening at the same progress must leave it untouched,
        // while lowering rightUnit by one makes videoRightUnit stale, so the file is recorded
        // again and its time moves past 1000.
        video.setLastModified(1000)

        tapLater("ivCloseDialog")
        openVideo()
        assertTrue(recorded())
        assertEquals(1000, video.lastModified())

        tapLater("ivCloseDialog")
        townlet.rightUnit -= 1
        openVideo()
        assertFalse(phone.view("btnSave", 0).isEnabled)
        waitUntil { recorded() }
        assertTrue(video.lastModified() > 1000)
        assertEquals(townlet.rightUnit, townlet.videoRightUnit)
    }

    @Test
    fun layersWithoutIdOrPictureAreLeftOutOfTheVideo() {
        openStreet()
        // Adds one layer with an empty uuid and one named none pointing at townlet1/none.png; the
        // test passes only if recording still ends and the preview reaches Play.
        townlet.bgData = townlet.bgData!! + DrawWork().apply { uuid = "" } +
            DrawWork().apply { uuid = "none"; assets = "townlet1/none.png" }
        openVideo()
        waitUntil { recorded() }
        waitUntil { phone.find("ivPlay").isNotEmpty() }
    }

    @Test
    fun aCharacterWithoutCheerFramesCheersStanding() {
        openStreet()
        // An empty cheer list; recording and preview must still finish.
        UserInfo.currUserInfo!!.image!!.cheers = mutableListOf()
        openVideo()
        waitUntil { recorded() }
        waitUntil { phone.find("ivPlay").isNotEmpty() }
    }

    @Test
    fun closedWhileTheVideoIsMadeItPlaysNothingLater() {
        val players = mutableListOf<MediaPlayer>()
        // Every player reports a 60 s duration, so none stops by itself, and each one created is
        // collected to see which keep playing.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(60_000, 0) }
        ShadowMediaPlayer.setCreateListener { player, _ -> players.add(player) }
        openStreet()
        openVideo()
        tapLater("ivCloseDialog")

        // The video is still made, and the street's music plays on.
        waitUntil { townlet.videoRightUnit == townlet.rightUnit }
        phone.waitFor(500)
        assertEquals(listOf(R.raw.music_street), players.filter { it.isPlaying }.map { shadowOf(it).sourceResId })
    }

    @Test
    fun saveCopiesTheVideoToTheGallery() {
        openRecordedVideo()

        tapLater("btnSave")
        waitUntil { ShadowToast.getTextOfLatestToast() == app.getString(R.string.saved_gallery) }

        // The gallery copy is named PixelFun plus the townlet uuid plus .mp4, and must match the
        // recorded file byte for byte.
        val copy = File(StorageUtils.getVideoTownletDirectory(), "PixelFun${townlet.uuid}.mp4")
        assertArrayEquals(townlet.tempVideoFile.readBytes(), copy.readBytes())
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(copy.path))
    }

    @Test
    fun shareUploadsTheVideoOpensTheAppListAndRewardsTheFirstShareOnce() {
        openRecordedVideo()
        // The four prop counts before sharing, to add the reward to later.
        val before = props()

        tapLater("btnShare")
        waitUntil { phone.outside.isNotEmpty() }

        // The link of the upload is kept with the townlet, and goes to the phone's app list.
        val url = townlet.shareUrl!!
        // The upload link starts with the server set in the pixelworld.server system property and
        // carries an expiry in the future.
        assertTrue(url.startsWith(System.getProperty("pixelworld.server")!!))
        assertTrue(townlet.expireDate > System.currentTimeMillis())
        val chooser = phone.outside.last()
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(app.getString(R.string.share_street_msg, url), send.getStringExtra(Intent.EXTRA_TEXT))
        assertTrue(phone.top() is ShareActivity)

        // Back from the share sheet, the townlet's share reward is added and kept with it.
        phone.back()
        val reward = listOf(townlet.shareRewardBrush, townlet.shareRewardBucket, townlet.shareRewardMagicBrush, townlet.shareRewardWand)
        assertTrue(townlet.hasShared && reward.all { it > 0 })
        // Sums the counts pairwise, for example before [2, 0, 1, 0] plus reward [1, 1, 1, 1] gives
        // [3, 1, 2, 1]; this needs props() to list them in the reward's order: brush, bucket,
        // magic brush, wand.
        assertEquals(before.zip(reward) { a, b -> a + b }, props())
        val stored = TownletCacheHolder.instance.query(Townlet::class.java) { it.equalTo(Townlet.KEY_UUID, townlet.uuid) }.first()
        assertTrue(stored.hasShared)

        // A second share reuses the link while it lasts, and earns nothing more.
        tapLater("btnShare")
        waitUntil { phone.outside.isNotEmpty() }
        // The same link comes back, and after the second return the totals are still the first
        // sum.
        assertEquals(url, townlet.shareUrl)
        phone.back()
        assertEquals(before.zip(reward) { a, b -> a + b }, props())
    }

    @Test
    fun closeAndBackLeaveTheStreet() {
        openRecordedVideo()

        // The close button and Back both dismiss the dialog and leave the street on top.
        tapLater("ivCloseDialog")
        assertTrue(phone.panels().isEmpty())
        assertTrue(phone.top() is TownletBigImgActivity)

        openVideo()
        phone.back()
        assertTrue(phone.panels().isEmpty())
        assertTrue(phone.top() is TownletBigImgActivity)
    }
}
