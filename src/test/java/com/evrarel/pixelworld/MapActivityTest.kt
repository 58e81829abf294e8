/*
 * Drives the world map as a returning guest, opened through phone.start() once consent is saved
 * and the first launch is marked done. openMap waits on private fields of lavBitmap, read by
 * reflection, until the pieces, clouds and tap grid have loaded. It then backs out of every
 * dialog, the banner included. Taps go to fixed points on lavBitmap and wait out the double-tap
 * time. Tests then read the visible views, the private state of the map and of lavBitmap, and the
 * Firestore documents under "users" and "props" for the guest's uid.
 */
package com.evrarel.pixelworld

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import com.evrarel.pixelworld.bean.Cloud
import com.evrarel.pixelworld.bean.DrawWork
import com.evrarel.pixelworld.bean.ItemMap
import com.evrarel.pixelworld.bean.Townlet
import com.evrarel.pixelworld.bean.UserInfo
import com.evrarel.pixelworld.event.DialogBannerLoadedEvent
import com.evrarel.pixelworld.ui.activity.TownletBigImgActivity
import com.evrarel.pixelworld.ui.dialog.BannerDialogFragment
import com.evrarel.pixelworld.ui.dialog.BuyKeyDialogFragment
import com.evrarel.pixelworld.utils.BitmapUtil
import com.evrarel.pixelworld.utils.RI
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import eventbus.AppEventBus
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.TestScheduler
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

/**
 * The world map as a returning guest sees it: signed in, terms accepted, the bundled map with
 * townlet-1 (the newest, open) and the locked townlet-2 and townlet-3 under clouds.
 */
class MapActivityTest : AppTestBase() {

    // Where the bundled map shows each piece on Phone.SCREEN, in lavBitmap's pixels.
    private val townlet1 = floatArrayOf(122f, 338f)
    /**
     * A point on townlet-2, which starts locked.
     */
    private val townlet2 = floatArrayOf(180f, 292f)
    /**
     * A point on the coming-soon piece, which belongs to no townlet.
     */
    private val comingSoon = floatArrayOf(180f, 361f)

    /**
     * Fetched on each use rather than kept in a field.
     */
    private val db get() = FirebaseFirestore.getInstance()

    /**
     * Signs in anonymously and returns the new uid, which names the guest's Firestore documents.
     */
    private fun signIn(): String {
        FirebaseAuth.getInstance().signInAnonymously()
        RI.savePrefs(RuntimeEnvironment.getApplication(), "key.access.privacy", true)
        // Not the first launch: no first-run guide over the map.
        RI.savePrefs(RuntimeEnvironment.getApplication(), "key.first.launch", false)
        return FirebaseAuth.getInstance().currentUser!!.uid
    }

    private fun openMap(): MapActivity {
        phone.start()
        val map = phone.top() as MapActivity
        // The map's pieces, clouds and tap grid load in the background.
        waitUntil {
            // loading must be false and units set, so the map is both done and has its tap grid.
            !ReflectionHelpers.getField<Boolean>(map.binding.lavBitmap, "loading")
                && ReflectionHelpers.getField<Any?>(map.binding.lavBitmap, "units") != null
        }
        // The dialog banner comes up over the map on its first day.
        waitUntil { phone.dialogs().isNotEmpty() }
        // One back per dialog in the list taken now, so every dialog open at this point is closed.
        phone.dialogs().forEach { phone.back() }
        return map
    }

    /**
     * The set of townlet uuids still under a cloud, read from lavBitmap's private list.
     */
    private fun cloudsOver(map: MapActivity) =
        ReflectionHelpers.getField<List<Cloud>>(map.binding.lavBitmap, "clouds").map { it.townletUuid }.toSet()

    private fun shows(id: String) = phone.find(id).isNotEmpty()

    private fun touch(point: FloatArray) {
        // Coordinates are given in lavBitmap's own pixels.
        phone.touch("lavBitmap", point[0], point[1])
        // A single tap is confirmed once the double-tap time has passed.
        phone.waitFor(400)
    }

    @Test
    fun mapShowsUserKeysAndTheSelectedTownlet() {
        signIn()
        val map = openMap()

        assertEquals("Guest", text("tvUserName"))
        assertEquals("0", text("tvKeyNum"))
        // Only the locked townlets are clouded.
        assertEquals(setOf("townlet-2", "townlet-3"), cloudsOver(map))
        // The newest open townlet is selected at the start.
        assertTrue(shows("tvEnter"))
        assertFalse(shows("tvEnterGray"))

        touch(townlet2)
        // A tap on a locked townlet selects it and shows the Unlock label and the lock.
        assertEquals("townlet-2", ReflectionHelpers.getField<String>(map, "selectedUuid"))
        assertFalse(shows("tvEnter"))
        assertEquals("Unlock", text("tvEnterGray"))
        assertTrue(shows("ivLock"))

        touch(comingSoon)
        // The coming-soon piece shows its own label and none of the townlet or progress panels.
        assertTrue(shows("tvComingSoon"))
        assertFalse(shows("tvEnterGray"))
        assertFalse(shows("rlProLayout"))

        // A point on no piece clears the selection and hides the townlet panel.
        touch(floatArrayOf(20f, 200f))
        assertFalse(shows("rlTownleLayout"))
        // With no townlet selected the clouds stop drifting.
        val drift = ReflectionHelpers.getField<Int>(map.binding.lavBitmap, "cloudOffset")
        phone.waitFor(200)
        assertEquals(drift, ReflectionHelpers.getField<Int>(map.binding.lavBitmap, "cloudOffset"))

        val user = UserInfo().apply { name = "Ann" }
        // The map follows user updates posted on the bus, not only the name it started with.
        AppEventBus.instance.post(UserInfo.ACTION_USER_INFO_UPDATED, UserInfo.UserInfoUpdatedEvent(user))
        phone.settle()
        assertEquals("Ann", text("tvUserName"))
    }

    @Test
    fun theTownletPictureLoadsFiveLayersAtATimeAndShowsWithoutTheOnesThatHaveNone() {
        signIn()
        val map = openMap()
        // The picture of the first selection is done and kept.
        waitUntil { map.binding.ivTownletMin.drawable != null }
        val townlet = ReflectionHelpers.getField<List<Townlet>>(map, "townlets").first { it.uuid == "townlet-1" }
        // Its background, five copies of it, a layer whose picture is missing and one with no uuid.
        val bg = townlet.bgData!!.first()
        // Five extra layers that reuse the background's picture under new uuids.
        val copies = (1..5).map { n -> DrawWork().apply { uuid = "bg$n"; assets = bg.assets } }
        // Eight layers in all: five copies, the original, one whose file is missing and one with
        // no uuid.
        townlet.bgData = copies + bg + DrawWork().apply { uuid = "nopicture"; assets = "townlet1/missing.png" } + DrawWork()
        // Deleting the kept picture makes the next selection build it again from the layers.
        townlet.drawCacheFile.delete()
        // Selecting the coming-soon piece first makes the next tap a fresh selection of townlet-1.
        touch(comingSoon)
        // The loads wait until the test lets them run.
        val io = TestScheduler()
        // Loads started during the tap are held on the TestScheduler; the handler is reset at once
        // so later work runs as usual.
        RxJavaPlugins.setIoSchedulerHandler { io }
        touch(townlet1)
        RxJavaPlugins.setIoSchedulerHandler(null)
        // With five loading at once, two still wait; that leaves seven queued, because the layer
        // with no uuid is left out.
        assertEquals(2, ReflectionHelpers.getField<List<DrawWork>>(map.binding.ivTownletMin, "pendingWorks").size)

        // Runs the held loads; the picture still appears although one layer's file is missing.
        io.triggerActions()

        waitUntil { map.binding.ivTownletMin.drawable != null }
    }

    @Test
    fun aPieceOrCloudThatDoesNotLoadLeavesTheRestOfTheMap() {
        signIn()
        val map = openMap()
        // A file that is no picture: townlet-1's piece and townlet-2's cloud load as nothing.
        val pieces = ReflectionHelpers.getField<ItemMap>(map, "itemMap").getDatas()
        // A JSON file decodes to no picture, so townlet-1's piece and townlet-2's cloud load as
        // nothing.
        pieces.first { it.townletUuid == "townlet-1" }.assets = "map/map.json"
        pieces.first { it.townletUuid == "townlet-2" }.cloud[0].assets = "map/map.json"
        // Loads the map again with the changed assets through the private loadMap.
        ReflectionHelpers.callInstanceMethod<Any>(map, "loadMap")

        waitUntil { !ReflectionHelpers.getField<Boolean>(map.binding.lavBitmap, "loading") }
        // townlet-2's cloud is gone and townlet-3's remains, so one failed load does not stop the
        // others.
        assertEquals(setOf("townlet-3"), cloudsOver(map))
    }

    @Test
    fun enterOpensTheStreetOfTheSelectedTownlet() {
        signIn()
        openMap()
        touch(townlet1)

        phone.tap("llEnter", 0)

        val street = phone.top()
        assertTrue(street is TownletBigImgActivity)
        // The street screen got the selected townlet, read from its private field.
        assertEquals("townlet-1", ReflectionHelpers.getField<Townlet>(street, "townlet").uuid)
    }

    @Test
    fun unlockWithAKeySpendsItAndOpensTheTownlet() {
        val uid = signIn()
        // Gives the guest one key before the map reads the key count.
        db.collection("props").document(uid).set(mapOf("key" to 1L))
        val map = openMap()
        assertEquals("1", text("tvKeyNum"))
        touch(townlet2)
        // With a key in hand, the locked townlet's button shows the key icon.
        assertTrue(shows("ivEnterKey"))

        phone.tap("llEnter", 0)
        // The clouds fade out, then the panel shows the townlet open.
        phone.waitFor(1000)

        val stored = db.collection("users").document(uid).collection("maps").document("townlet-2").get().result
        assertEquals(true, stored.getBoolean("isUnlock"))
        // The unlock is stored, the key count drops from 1 to 0 both in Firestore and on screen,
        // and townlet-2's cloud is removed.
        assertEquals(0L, db.collection("props").document(uid).get().result.getLong("key"))
        assertEquals("0", text("tvKeyNum"))
        assertTrue(shows("tvEnter"))
        assertFalse(shows("tvEnterGray"))
        assertEquals(setOf("townlet-3"), cloudsOver(map))
    }

    @Test
    fun unlockWithNoKeyOpensTheKeyOffer() {
        val uid = signIn()
        openMap()
        touch(townlet2)

        phone.tap("llEnter", 0)

        // With no key, the offer dialog opens and the townlet stays locked.
        assertEquals(listOf(BuyKeyDialogFragment::class.java.name), dialogNames())
        val stored = db.collection("users").document(uid).collection("maps").document("townlet-2").get().result
        assertEquals(false, stored.getBoolean("isUnlock"))
    }

    @Test
    fun allRewardWorksTakenGiveTheTownletsKey() {
        val uid = signIn()
        // The first start seeds townlet-1 with its reward works; here all are rewarded in the street.
        openMap()
        val maps = db.collection("users").document(uid).collection("maps")
        val works = maps.document("townlet-1").get().result.get("rewardIds") as List<*>
        // Marks every reward work of townlet-1 as awarded, as the street does once each one is
        // rewarded.
        works.forEach { maps.document("townlet-1").collection("elements").document(it as String).set(mapOf("wasBeAwarded" to true)) }
        phone.tap("llEnter", 0)
        phone.back()

        // Back on the map the key is claimed; the big key's animation ends with the new key count.
        assertTrue(phone.top() is MapActivity)
        // The key is claimed as soon as the map is back in front.
        assertEquals(true, maps.document("townlet-1").get().result.getBoolean("isReceiveKey"))
        phone.waitFor(1000)
        assertFalse(shows("rlBigKeyLayout"))
        assertEquals("1", text("tvKeyNum"))
        // Ten key steps are shown, one for each reward work.
        assertEquals(10, phone.find("ivKeyStep").size)
    }

    @Test
    fun bannersOpenTheStorePageAndTheDialogKeepsItsInterval() {
        signIn()
        val app = RuntimeEnvironment.getApplication()
        val market = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example.game"))
        // Lets the store intent resolve to an activity, so tapping the banner opens it rather than
        // failing.
        shadowOf(app.packageManager).addResolveInfoForIntent(market, ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "com.android.vending"; name = "Store" }
        })
        phone.start()
        waitUntil { phone.dialogs().isNotEmpty() }
        assertEquals(listOf(BannerDialogFragment::class.java.name), dialogNames())
        phone.back()

        phone.tap("btnBanner", 0)
        // The tapped banner sends the store page intent out of the app.
        assertEquals(market.data, phone.outside.last().data)

        // Within the interval the dialog banner stays away; after it, it shows again.
        AppEventBus.instance.post("DIALOG_BANNER_LOADED", DialogBannerLoadedEvent())
        phone.settle()
        assertTrue(phone.dialogs().isEmpty())
        // Moving the last showing back by 2 days places it past the interval, so the next load
        // shows the dialog again.
        RI.savePrefs(app, RI.KEY_LAST_SHOW_DIALOG_BANNER, System.currentTimeMillis() - TimeUnit.DAYS.toMillis(2))
        AppEventBus.instance.post("DIALOG_BANNER_LOADED", DialogBannerLoadedEvent())
        phone.settle()
        assertEquals(listOf(BannerDialogFragment::class.java.name), dialogNames())
    }

    @Test
    fun animationFramesSortTheSameWhateverTheirFirstOrder() {
        // A frame name with no dot has an empty stem.
        val frames = listOf("anim/b", "anim/1.png")
        // getSortDatasByAnim sorts the list in place; both starting orders must come out as the
        // same order.
        assertEquals(frames, frames.toMutableList().also { BitmapUtil.getSortDatasByAnim(it) })
        assertEquals(frames, frames.reversed().toMutableList().also { BitmapUtil.getSortDatasByAnim(it) })
    }
}
