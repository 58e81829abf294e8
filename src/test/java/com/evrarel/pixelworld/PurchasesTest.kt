/*
 * Runs the purchase flows end to end on Phone. Each test signs in a user, opens the map or the
 * paint screen and taps through offers, while BillingClient.testPurchases sets what the store
 * holds and GameServer.paidOrders sets which orders the server finds. The assertions read what the
 * screen shows (dialog names, texts, toasts) and what is stored: the props document in Firestore,
 * the GameProps counters and the OrderVerify records in TownletCacheHolder. Keys and buckets are
 * zeroed before each test, and lost answers are switched off after each.
 */
package com.evrarel.pixelworld

import android.content.Intent
import android.os.Looper
import app.ads.rewarded.RewardedAdManager
import cache.DataCache
import cache.TownletCacheHolder
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.applovin.mediation.ads.MaxRewardedAd
import com.evrarel.pixelworld.bean.DrawWork
import com.evrarel.pixelworld.billing.OrderVerify
import com.evrarel.pixelworld.firebase.AuthManager
import com.evrarel.pixelworld.ui.activity.ColorPaintImgActivity
import com.evrarel.pixelworld.ui.dialog.BuyBindDialog
import com.evrarel.pixelworld.ui.dialog.BuyKeyDialogFragment
import com.evrarel.pixelworld.ui.dialog.MessageDialogFragment
import com.evrarel.pixelworld.ui.dialog.PropsBillDialogFragment
import com.evrarel.pixelworld.ui.dialog.RemoveAdsDialog
import com.evrarel.pixelworld.utils.CommonUtil
import com.evrarel.pixelworld.utils.GameProps
import com.evrarel.pixelworld.utils.RI
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GoogleAuthProvider
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.functions.GameServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import java.time.Duration

/**
 * Keys, props and remove-ads bought through the billing stand-in, which answers unpaid unless the
 * test puts a purchase in, and verified by the server stand-in's checkOrder.
 */
class PurchasesTest : AppTestBase() {

    @Before
    fun noKeysNoProps() {
        // Zeroed so the counts asserted later come only from what the test itself grants.
        GameProps.keyCount = 0
        GameProps.bucketCount = 0
    }

    @After
    fun answersArrive() {
        // Runs even when a test fails midway, so the lost-answer mode set by buyWithLostAnswer
        // never reaches the next test.
        GameServer.lostAnswers = false
    }

    // A returning user (a guest, or the sign-in stand-in's Google account) on the map.
    private fun openMap(guest: Boolean = false): MapActivity {
        val auth = FirebaseAuth.getInstance()
        // A guest signs in anonymously. Otherwise the Google credential is used and a users
        // document is written for that uid before the map opens.
        if (guest) {
            auth.signInAnonymously()
        } else {
            auth.signInWithCredential(GoogleAuthProvider.getCredential(GOOGLE, null))
            FirebaseFirestore.getInstance().collection("users").document(auth.currentUser!!.uid).set(mapOf("name" to "Ann", "role" to 0L))
        }
        // Privacy already accepted and the first launch already done, as for a returning user.
        RI.savePrefs(app, "key.access.privacy", true)
        RI.savePrefs(app, "key.first.launch", false)
        phone.start()
        phone.waitFor(300)
        // The dialog banner comes up over the map on its first day.
        phone.dialogs().forEach { phone.back() }
        // Fails with a cast error if anything but the map is on top.
        return phone.top() as MapActivity
    }

    // Enter on the locked townlet-2 with no key.
    private fun openKeyOffer(guest: Boolean = false): MapActivity {
        val map = openMap(guest)
        // A tap on townlet-2 on the map view (its pixels move with the map's state)
        map.onDrawClick(null, "townlet-2")
        tap("llEnter")
        // tvMsg appears once the key offer has its price text.
        waitUntil { phone.find("tvMsg").isNotEmpty() }
        return map
    }

    // Taps count only 400 ms after the last accepted one; the finger waits that long.
    private fun tap(id: String, n: Int = 0) {
        // Zeroing the static field stands in for that wait, so consecutive taps in one test are
        // never dropped.
        ReflectionHelpers.setStaticField(CommonUtil::class.java, "lastClickTime", 0L)
        phone.tap(id, n)
    }

    private fun toast() = ShadowToast.getTextOfLatestToast()

    // A purchase the store holds for this user; paid means the server finds its order.
    private fun storeHolds(productId: String, token: String, paid: Boolean) {
        BillingClient.testPurchases.add(Purchase("""{"productId":"$productId","purchaseToken":"$token"}""", ""))
        // An unpaid purchase stays out of paidOrders, so the server's order lookup does not find
        // it.
        if (paid) GameServer.paidOrders[token] = productId
    }

    private fun storedKeys(): Long? {
        val uid = FirebaseAuth.getInstance().currentUser!!.uid
        // Null when the props document or its key field is absent; the tests assert "nothing
        // granted" this way.
        return FirebaseFirestore.getInstance().collection("props").document(uid).get().result?.getLong("key")
    }

    /**
     * Orders kept for a later check. The list is empty once an order has been verified or
     * answered.
     */
    private fun keptOrders() = TownletCacheHolder.instance.query(OrderVerify::class.java)

    @Test
    fun keyOfferShowsThePriceFromBilling() {
        openKeyOffer()

        assertEquals(listOf(BuyKeyDialogFragment::class.java.name), dialogNames())
        // The billed price shows in the offer's message.
        assertEquals("Buy now for $0.99", text("tvMsg"))
        // The products callable sells the key at half price, so the list price is struck through.
        assertEquals("USD1.98", text("tvBuyKeyOrig"))
    }

    @Test
    fun guestIsAskedToLinkAGoogleAccountBeforeBuying() {
        openKeyOffer(guest = true)

        // The guest's tap on the buy button brings up the bind dialog over the offer.
        tap("llBillingLayout")
        assertEquals(BuyBindDialog::class.java.name, dialogNames().first())

        tap("btnGoogle")
        // After linking, only the offer remains and the user is no longer anonymous.
        waitUntil { dialogNames().size == 1 }
        assertFalse(AuthManager.instance.currentUser!!.isAnonymous)
        assertEquals(listOf(BuyKeyDialogFragment::class.java.name), dialogNames())
    }

    @Test
    fun guestWhoseGoogleAccountIsTakenIsOfferedToSwitchToIt() {
        val auth = FirebaseAuth.getInstance()
        // The Google account gets its own user first and is then signed out, so the guest finds it
        // already taken when linking.
        auth.signInWithCredential(GoogleAuthProvider.getCredential(GOOGLE, null))
        auth.signOut()
        openKeyOffer(guest = true)

        tap("llBillingLayout")
        tap("btnGoogle")
        waitUntil { phone.find("btnOK").isNotEmpty() }
        assertEquals(MessageDialogFragment::class.java.name, dialogNames().first())
        assertEquals(app.getString(R.string.tip_account_exist), text("tvDesc"))

        tap("btnOK")
        // The guest is signed out, and signs in to the Google account from the start.
        waitUntil { phone.top() !is MapActivity }
        // The switch signs the guest out, leaving no current user.
        assertNull(auth.currentUser)
        assertTrue(phone.top() is LoginActivity)
    }

    @Test
    fun unpaidPurchaseFlowGrantsNothing() {
        openKeyOffer()

        tap("llBillingLayout")
        waitUntil { toast() != null }

        assertEquals(app.getString(R.string.network_error), toast())
        assertEquals(listOf(BuyKeyDialogFragment::class.java.name), dialogNames())
        assertEquals("0", text("tvKeyNum"))
        assertNull(storedKeys())
    }

    @Test
    fun paidKeyPurchaseIsVerifiedAndGranted() {
        storeHolds("unlock_key", "token-1", paid = true)
        openKeyOffer()

        tap("llBillingLayout")
        waitUntil { toast() != null }

        assertEquals(app.getString(R.string.verify_order_success), toast())
        // The offer closes once the order is verified.
        assertTrue(dialogNames().isEmpty())
        assertEquals(1L, storedKeys())
        // The answer's key shows at once, before the snapshot's increase is told (after 5 s).
        waitUntil(1000) { text("tvKeyNum") == "1" }
        assertEquals("1", text("tvKeyNum"))
        // A verified order is not kept, and the store's purchase has been consumed.
        assertTrue(keptOrders().isEmpty())
        assertTrue("consumed", BillingClient.testPurchases.isEmpty())
    }

    @Test
    fun purchaseTheServerDoesNotFindFails() {
        // The store holds the purchase, but the server has no order for token-2, so it fails and
        // nothing is kept.
        storeHolds("unlock_key", "token-2", paid = false)
        openKeyOffer()

        tap("llBillingLayout")
        waitUntil { toast() != null }

        assertEquals(app.getString(R.string.verify_order_fail), toast())
        assertEquals(listOf(BuyKeyDialogFragment::class.java.name), dialogNames())
        assertNull(storedKeys())
        assertTrue(keptOrders().isEmpty())
    }

    // The server grants the keys, but its answer is lost on the way back.
    private fun buyWithLostAnswer() {
        storeHolds("unlock_key", "token-3", paid = true)
        openKeyOffer()
        // Set only after the offer has opened, so just the purchase's check loses its answer.
        GameServer.lostAnswers = true

        tap("llBillingLayout")
        waitUntil { phone.find("btnOK").isNotEmpty() }
        // Cleared once the retry prompt shows, so the retry hears its answer.
        GameServer.lostAnswers = false
    }

    @Test
    fun lostAnswerKeepsTheOrderAndItsRetryCountsOnce() {
        buyWithLostAnswer()

        // A retry is offered over the key offer, and the order is kept.
        assertEquals(app.getString(R.string.order_retry_desc), text("tvDesc"))
        assertEquals(listOf("token-3"), keptOrders().map { it.purchaseToken })
        // Already 1: the server granted the key even though the phone never heard back.
        assertEquals(1L, storedKeys())

        // The server has the order already (ALREADY_EXISTS): a success that grants nothing more.
        tap("btnOK")
        waitUntil { toast() != null }
        assertEquals(app.getString(R.string.verify_order_success), toast())
        assertTrue(dialogNames().isEmpty())
        assertEquals(1L, storedKeys())
        // The map shows the snapshot's keys once its increase is told (after 5 s).
        waitUntil { text("tvKeyNum") == "1" }
        assertEquals("1", text("tvKeyNum"))
        assertTrue(keptOrders().isEmpty())
    }

    @Test
    fun keptOrderIsCheckedAgainWhenTheMapConnects() {
        buyWithLostAnswer()
        // Cancelling the retry leaves the order kept for a later check.
        tap("btnCancel")
        assertEquals(1, keptOrders().size)

        // Opening the map again checks the kept order. It ends as a success without a second
        // grant, so the store still holds 1 key and GameProps counts 1.
        phone.open(Intent(app, MapActivity::class.java))
        waitUntil { keptOrders().isEmpty() }

        assertTrue(keptOrders().isEmpty())
        assertEquals(1L, storedKeys())
        assertEquals(1, GameProps.keyCount)
    }

    @Test
    fun aToolAtZeroGivesItsPropsAfterTheRewardedAd() {
        openMap()
        // Put before the paint screen opens, so it opens on that work in townlet-1.
        DataCache.instance.put("key_draw_card", DrawWork().apply { uuid = "t1w2_5_8_24_1_0"; assets = "townlet1/work_2.png" })
        DataCache.instance.put("KEY_TOWNLET_UUID", "townlet-1")
        phone.open(Intent(app, ColorPaintImgActivity::class.java))
        // The fourth props button, index 3 in find's order.
        tap("flProps", 3)
        // Waits until the second tvClick shows the price instead of the "get" label.
        waitUntil { phone.find("tvClick").size == 2 && text("tvClick", 1) != app.getString(R.string.get) }
        assertEquals(listOf(PropsBillDialogFragment::class.java.name), dialogNames())
        assertTrue(board.colorMod.isColorFill())
        assertEquals("$0.99", text("tvClick", 1))

        // The first option, taken for the rewarded ad, closes the dialog and adds one bucket.
        tap("flClick", 0)
        waitUntil { dialogNames().isEmpty() }

        assertEquals(1, GameProps.bucketCount)

        // The ad's bucket is the phone's own: once spent, the server owes it (bucketReal) and holds none.
        tap("flProps", 3)
        // Touching the first coloured cell spends the bucket.
        touchCell(units.flatMap { it.toList() }.first { it.hasColor })
        val props = FirebaseFirestore.getInstance().collection("props").document(FirebaseAuth.getInstance().currentUser!!.uid)
        waitUntil { props.get().result?.getLong("bucketReal") == -1L }
        assertEquals(0L, props.get().result?.getLong("bucket"))
        assertEquals(0, GameProps.bucketCount)
        // The next ad still gives its bucket.
        tap("flProps", 3)
        waitUntil { phone.find("flClick").isNotEmpty() }
        tap("flClick", 0)
        waitUntil { dialogNames().isEmpty() }
        assertEquals(1, GameProps.bucketCount)
    }

    @Test
    fun aRewardedLoadRetriedFromItsCallbackHearsItsOwnResult() {
        val activity = phone.start().top()!!
        val ads = RewardedAdManager.getInstance()
        val heard = mutableListOf<Boolean>()
        // A caller that loads again when told of a failure (true).
        fun retrying(failed: Boolean) {
            heard += failed
            if (failed) ads.load(activity) { heard += it }
        }

        ads.load(activity, ::retrying)
        // Fires a load failure directly, so retrying hears true and its reload then reports false.
        ads.onAdLoadFailed("unit") { "no fill" }
        phone.waitFor(100)
        assertEquals(listOf(true, false), heard)

        // The SDK never answers the next load (its ad is gone): after 15 s it times out, and the
        // retry still loads.
        ads.load(activity, ::retrying)
        // Destroying the ad means the pending load is never answered.
        ReflectionHelpers.getField<MaxRewardedAd>(ads, "ad").destroy()
        // Advancing the looper 15 s lets the load time out as a failure, which starts the retry.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15))
        phone.waitFor(100)
        assertEquals(listOf(true, false, true, false), heard)
    }

    @Test
    fun theLoadingSpinnerGoesWhenDismissedRightAfterItsShows() {
        openKeyOffer()
        val offer = (phone.top() as MapActivity).supportFragmentManager.fragments.filterIsInstance<BuyKeyDialogFragment>().single()

        // A spinner dismissed right after being shown is gone after settle, leaving only the
        // offer.
        offer.showLoadingDialog()
        offer.dismissLoadingDialog()
        phone.settle()
        assertEquals(listOf(BuyKeyDialogFragment::class.java.name), dialogNames())

        // Shown twice at once: one spinner, which the dismiss takes away.
        offer.showLoadingDialog()
        offer.showLoadingDialog()
        phone.settle()
        // Two shows in a row give one spinner plus the offer, so 2 dialogs.
        assertEquals(2, dialogNames().size)
        offer.dismissLoadingDialog()
        phone.settle()
        assertEquals(listOf(BuyKeyDialogFragment::class.java.name), dialogNames())
    }

    @Test
    fun removeAdsIsOfferedAndAnsweredUnpaid() {
        openMap()

        tap("btnRemoveAds")
        waitUntil { phone.find("tvMsg").isNotEmpty() }
        assertEquals(listOf(RemoveAdsDialog::class.java.name), dialogNames())
        assertEquals("Buy now for $0.99", text("tvMsg"))

        tap("llBillingLayout")
        waitUntil { toast() != null }

        assertEquals(app.getString(R.string.network_error), toast())
        // The remove-ads dialog closes on the error, while its button on the map stays.
        assertTrue(dialogNames().isEmpty())
        assertEquals(1, phone.find("btnRemoveAds").size)
    }

    @Test
    fun removeAdsButtonIsHiddenOnceOwned() {
        // paid is false, so the server's order lookup plays no part: the store holding remove_ads
        // is enough for the button to go.
        storeHolds("remove_ads", "token-4", paid = false)
        openMap()
        waitUntil { phone.find("btnRemoveAds").isEmpty() }

        assertTrue(phone.find("btnRemoveAds").isEmpty())
    }

    companion object {
        // The sign-in stand-in's one Google account
        private const val GOOGLE = "google-tester"
    }
}
