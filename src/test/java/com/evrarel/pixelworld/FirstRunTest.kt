/*
 * Drives the app from a cold start on the simulated `phone`, tapping views by their id names and
 * waiting on conditions with waitUntil. It then reads back what the flow left behind: boolean
 * preferences through RI, the Firestore user and townlet documents through FirestoreRepository,
 * and the Firebase user through AuthManager. A bus subscriber counts the version server's answers
 * so version tests know when the check has ended. The subscriber is registered before every test
 * and removed after it. StandInServer.forceVersion is put back to 1.4.30 after each test, so a
 * newer version set by one test cannot force an update in the next. Tests that start as a
 * returning player save the consent and sign in before phone.start().
 */
package com.evrarel.pixelworld

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.webkit.WebView
import com.evrarel.pixelworld.bean.UserInfo
import com.evrarel.pixelworld.firebase.AuthManager
import com.evrarel.pixelworld.firebase.FirestoreRepository
import com.evrarel.pixelworld.server.StandInServer
import com.evrarel.pixelworld.store.VersionStore
import com.evrarel.pixelworld.ui.activity.AboutActivity
import com.evrarel.pixelworld.ui.activity.WebActivity
import com.evrarel.pixelworld.ui.dialog.MessageDialogFragment
import com.evrarel.pixelworld.ui.dialog.NameInputDialog
import com.evrarel.pixelworld.ui.dialog.PrivacyDialog
import com.evrarel.pixelworld.utils.RI
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GoogleAuthProvider
import com.hwangjr.rxbus.annotation.Subscribe
import com.hwangjr.rxbus.annotation.Tag
import com.hwangjr.rxbus.thread.EventThread
import eventbus.AppEventBus
import kotlinx.coroutines.isActive
import action.BusAction
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/**
 * The first run: privacy consent, sign-in (guest, Google, automatic), character creation, the forced
 * update, the sign-in gate and the hand-off to the map.
 */
class FirstRunTest : AppTestBase() {

    /** Counts the version server's answers, so a test knows when the check is over. */
    private val versionAnswers = object : Any() {
        // Raised by one for each VERSION_LOADED answer; tests wait for it to reach 1 before
        // checking what the screen shows.
        var count = 0

        // Only posts tagged VERSION_LOADED reach this method, and they are delivered on the main
        // thread where the screens run.
        @Subscribe(tags = [Tag("VERSION_LOADED")], thread = EventThread.MAIN_THREAD)
        fun versionLoaded(@Suppress("UNUSED_PARAMETER") event: VersionStore.VersionEvent) {
            count++
        }
    }

    /**
     * Runs before the test calls phone.start(), so the answer posted during launch is already
     * counted.
     */
    @Before
    fun listenForVersionAnswers() {
        AppEventBus.instance.register(versionAnswers)
    }

    @After
    fun serverAnswersTheAppsOwnVersion() {
        // Without this the object would keep counting answers that later tests cause.
        AppEventBus.instance.unregister(versionAnswers)
        // 1.4.30 is the version the version tests compare against, so an answer of 1.4.30 forces
        // no update.
        StandInServer.forceVersion = "1.4.30"
    }

    /**
     * Each caller passes the default that is the opposite of what it asserts, so a key that was
     * never saved fails the assertion instead of passing by default.
     */
    private fun pref(key: String, default: Boolean) = RI.loadOptionBoolean(app, key, default)

    /**
     * Reads the user's three townlet documents and keeps only those that exist; an empty result
     * means nothing was seeded. associateWith keeps the list's order, so values come out as
     * townlet-1, townlet-2, townlet-3.
     */
    private fun mapDocuments(uid: String) = listOf("townlet-1", "townlet-2", "townlet-3")
        .associateWith { FirestoreRepository.get().mapDocument(uid, it).get().result }
        .filterValues { it.exists() }

    /** A returning player: the terms accepted earlier and a user still signed in. */
    private fun returning(google: Boolean): String {
        // With the consent saved, the privacy dialog never shows and the start goes straight to
        // the signed-in path.
        RI.savePrefs(app, "key.access.privacy", true)
        val auth = FirebaseAuth.getInstance()
        // A Google credential gives a non-anonymous user, which the character screen needs;
        // otherwise the user is an anonymous guest.
        val result = if (google) auth.signInWithCredential(GoogleAuthProvider.getCredential("google-tester", null))
        else auth.signInAnonymously()
        return result.result.user!!.uid
    }

    @Test
    fun agreeingToThePrivacyTermsStoresItAndOpensSignIn() {
        // On a fresh install the privacy dialog is the only dialog.
        phone.start()
        assertEquals(listOf(PrivacyDialog::class.java.name), dialogNames())

        // Every tap names a view id and the index among the matching views on screen.
        phone.tap("btnAgree", 0)

        assertTrue(phone.top() is LoginActivity)
        assertTrue(pref("key.access.privacy", false))
        assertEquals(View.VISIBLE, phone.view("btnGoogle", 0).visibility)
        assertEquals(View.VISIBLE, phone.view("btnTourist", 0).visibility)
    }

    @Test
    fun thePrivacyLinkShowsThePolicyAndDisagreeingClosesTheApp() {
        phone.start()
        phone.tap("tvPrivacy", 0)
        assertTrue(phone.top() is WebActivity)
        assertEquals(app.getString(R.string.privacy), text("tvTitle"))
        // The address is read from the Robolectric shadow of the WebView, which records the last
        // URL loaded.
        assertEquals("http://www.studio.example/best/privacy.html", shadowOf(phone.view("webView", 0) as WebView).lastLoadedUrl)

        // Backing out of the policy returns to the launch screen, where the dialog still waits for
        // an answer.
        phone.back()
        assertTrue(phone.top() is LaunchActivity)
        phone.tap("btnDisagree", 0)

        // Disagreeing closes every screen and saves no consent.
        assertNull(phone.top())
        assertFalse(pref("key.access.privacy", false))
    }

    @Test
    fun aGuestIsWarnedThenSignedInAnonymouslyAndTheTownletsAreSeeded() {
        phone.start()
        phone.tap("btnAgree", 0)
        phone.tap("btnTourist", 0)
        assertEquals(app.getString(R.string.guest_warning), text("tvDesc"))
        // Cancelling the warning signs no one in and leaves the sign-in screen in front.
        phone.tap("btnCancel", 0)
        assertTrue(phone.top() is LoginActivity)
        assertNull(AuthManager.instance.currentUser)

        phone.tap("btnTourist", 0)
        phone.tap("btnOK", 0)
        // The anonymous sign-in and the seeding finish asynchronously, so the test waits until the
        // map opens.
        waitUntil { phone.top() is MapActivity }

        val user = AuthManager.instance.currentUser!!
        assertTrue(user.isAnonymous)
        assertEquals(app.getString(R.string.guest), UserInfo.currUserInfo!!.name)
        // A guest gets the guest name and role 0.
        assertEquals(0, UserInfo.currUserInfo!!.role)
        // The newest townlet is the one open from the start; its 10 works are its 10 reward works.
        val maps = mapDocuments(user.uid)
        assertEquals(setOf("townlet-1", "townlet-2", "townlet-3"), maps.keys)
        // This relies on mapDocuments keeping the townlet order: only townlet-1 starts unlocked.
        assertEquals(listOf(true, false, false), maps.values.map { it.get("isUnlock") })
        assertEquals(listOf(false, false, false), maps.values.map { it.get("isReceiveKey") })
        // toSet drops repeated ids, so a list with a duplicate reward work would come out under
        // 10.
        assertEquals(10, (maps.getValue("townlet-1").get("rewardIds") as List<*>).toSet().size)
        assertFalse(pref("key.first.launch", true))
        // The version flag's key starts with the uid, so each user on the device has their own.
        assertTrue(pref("${user.uid}key_map_version_16", false))
    }

    @Test
    fun googleSignInOfANewAccountAsksForACharacter() {
        phone.start()
        phone.tap("btnAgree", 0)
        val login = phone.top() as LoginActivity
        phone.tap("btnGoogle", 0)
        // A Google account with no profile returns to the launch screen, which shows the character
        // form (btnPaint).
        waitUntil { phone.top() is LaunchActivity && phone.find("btnPaint").isNotEmpty() }

        // The sign-in screen's work ends with it.
        assertFalse(login.isActive)
        val user = AuthManager.instance.currentUser!!
        assertFalse(user.isAnonymous)
        // An empty name shows as 0 of a 10-character limit.
        assertEquals("", UserInfo.currUserInfo!!.name)
        assertEquals("0/10", text("tvNumber"))
        // The three characters load after the form appears, and exactly one of them is selected
        // from the start.
        waitUntil { phone.find("itemCharacter").size == 3 }
        assertEquals(1, phone.find("ivSelected").size)
    }

    @Test
    fun aCharacterIsCreatedAfterAnEmptyNameIsRefused() {
        // A Google user with no profile document, so the start opens the character form directly.
        val uid = returning(google = true)
        phone.start()
        waitUntil { phone.find("itemCharacter").size == 3 }

        // Painting with no name shows the short-name toast and opens no confirmation.
        phone.tap("btnPaint", 0)
        assertEquals(app.getString(R.string.tip_name_short), ShadowToast.getTextOfLatestToast())
        assertEquals(emptyList<String>(), dialogNames())

        phone.tap("tvName", 0)
        assertEquals(listOf(NameInputDialog::class.java.name), dialogNames())
        // Clears the earlier toast, so the next check can only see a toast raised by the confirm
        // tap.
        ShadowToast.reset()
        phone.tap("confirmButton", 0)
        assertEquals(app.getString(R.string.tip_name_short), ShadowToast.getTextOfLatestToast())
        // The refused name leaves the input dialog open.
        assertEquals(listOf(NameInputDialog::class.java.name), dialogNames())
        phone.type("input", "Ann")
        // "Ann" is 3 characters, so the counter reads 3/10.
        assertEquals("3/10", text("counter"))
        phone.tap("confirmButton", 0)
        assertEquals("Ann", text("tvName"))
        assertEquals("3/10", text("tvNumber"))

        // Selecting the second character (index 1) leads to role 1 and the image "boy2" checked
        // below.
        phone.tap("itemCharacter", 1)
        phone.tap("btnPaint", 0)
        // Painting with a name first asks for confirmation of the character.
        assertEquals(listOf(MessageDialogFragment::class.java.name), dialogNames())
        assertEquals(app.getString(R.string.tip_confirm_character), text("tvDesc"))
        phone.tap("btnOK", 0)
        waitUntil { phone.top() is MapActivity }

        val profile = FirestoreRepository.get().userDocument(uid).get().result
        assertEquals("Ann", profile.getString("name"))
        assertEquals(1L, (profile.get("role") as Number).toLong())
        // Creating the user document seeds all three townlets.
        assertEquals(3, mapDocuments(uid).size)
        assertEquals("Ann", UserInfo.currUserInfo!!.name)
        assertEquals("boy2", UserInfo.currUserInfo!!.image!!.uuid)
        assertFalse(pref("key.first.launch", true))
    }

    @Test
    fun aNameOverTheLimitOpensCutToIt() {
        returning(google = true)
        phone.start()
        waitUntil { phone.find("itemCharacter").size == 3 }
        // 15 characters are put straight into the name view, beyond the limit the input dialog
        // keeps.
        phone.type("tvName", "Annabella Smith")

        phone.tap("tvName", 0)

        // Opening the dialog cuts the name to its first 10 characters, the nine letters of
        // "Annabella" and the space, so the counter reads 10/10.
        assertEquals("Annabella ", text("input"))
        assertEquals("10/10", text("counter"))
    }

    @Test
    fun aSignedInUserWithAProfileIsSignedInAgainWithoutAsking() {
        val uid = returning(google = true)
        // A profile already exists, so no character form is needed; role 2 gives the image "girl1"
        // checked below.
        FirestoreRepository.get().userDocument(uid).set(mapOf("name" to "Bob", "role" to 2))
        phone.start()
        // Neither the sign-in screen nor its Google button appears.
        assertTrue(phone.find("btnGoogle").isEmpty())
        waitUntil { phone.top() is MapActivity }

        assertEquals(uid, AuthManager.instance.currentUserId)
        assertEquals("Bob", UserInfo.currUserInfo!!.name)
        assertEquals("girl1", UserInfo.currUserInfo!!.image!!.uuid)
        // The maps are seeded only with the user document, which this user already has.
        assertTrue(mapDocuments(uid).isEmpty())
        // The version flag is set even though no townlets were seeded.
        assertTrue(pref("${uid}key_map_version_16", false))
    }

    @Test
    fun theMapOpensOnceTheUserIsSetUpAndTheMapDataHasArrived() {
        val uid = returning(google = false)
        // With this user's version flag already saved, the start has no seeding to do before the
        // map.
        RI.savePrefs(app, "${uid}key_map_version_16", true)
        val launches = mutableListOf<Activity>()
        // Counts LaunchActivity instances, so the test can prove only one was made and that it is
        // gone afterwards.
        app.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, state: Bundle?) {
                if (activity is LaunchActivity) launches.add(activity)
            }
            override fun onActivityStarted(activity: Activity) {}
            override fun onActivityResumed(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, state: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })
        phone.start()

        waitUntil { phone.top() is MapActivity }

        // The launch screen leaves the back stack as the map opens.
        assertEquals(1, launches.size)
        assertTrue(launches.single().isDestroyed)
        assertEquals(app.getString(R.string.guest), UserInfo.currUserInfo!!.name)
        // No townlet documents are written for this returning guest.
        assertTrue(mapDocuments(uid).isEmpty())
    }

    @Test
    fun aNewerServerVersionForcesTheUpdate() {
        // 1.10.0 is newer than 1.4.30 as a version, though not as text.
        StandInServer.forceVersion = "1.10.0"
        phone.start()
        // The alert comes only after the version answer, so the test waits for the dialog itself.
        waitUntil { MessageDialogFragment::class.java.name in dialogNames() }
        assertEquals(app.getString(R.string.dialog_msg_update), text("tvDesc"))
        assertEquals(app.getString(R.string.dialog_update), text("btnOK"))

        phone.tap("btnOK", 0)

        // phone.outside holds the intents that left the app; the only one is the store page of
        // this package.
        assertEquals("market://details?id=${app.packageName}", phone.outside.single().data.toString())
        // Choosing to update also closes the app.
        assertNull(phone.top())
    }

    @Test
    fun anOlderServerVersionForcesNothing() {
        // 1.4.4 is older than 1.4.30 as a version, though not as text.
        StandInServer.forceVersion = "1.4.4"
        phone.start()
        // Waits for the one answer, so the check below cannot pass just because the answer hasn't
        // come yet.
        waitUntil { versionAnswers.count == 1 }

        assertEquals(listOf(PrivacyDialog::class.java.name), dialogNames())
    }

    @Test
    fun anUpdateFoundWhileSigningInClosesSignInAndTheAlertShowsOnLaunch() {
        // With the consent saved, the start goes on to the sign-in screen.
        RI.savePrefs(app, "key.access.privacy", true)
        phone.start()
        waitUntil { versionAnswers.count == 1 }
        assertTrue(phone.top() is LoginActivity)

        // A later check finds an update while the sign-in screen is in front.
        StandInServer.forceVersion = "1.4.31"
        // Posting GET_VERSION on the bus starts another version check; 1.4.31 is newer than
        // 1.4.30.
        AppEventBus.instance.post("GET_VERSION", BusAction())
        waitUntil { MessageDialogFragment::class.java.name in dialogNames() }

        // The sign-in screen closes and the alert shows over the launch screen.
        assertTrue(phone.top() is LaunchActivity)
        assertEquals(app.getString(R.string.dialog_exit), text("btnCancel"))
        phone.tap("btnCancel", 0)
        // Exiting sends nothing out of the app and closes it.
        assertTrue(phone.outside.isEmpty())
        assertNull(phone.top())
    }

    @Test
    fun aSignedOutUserOnAnyOtherScreenGoesBackToLaunch() {
        // AboutActivity is opened directly with no one signed in and the terms never accepted.
        phone.open(Intent(app, AboutActivity::class.java))

        assertTrue(phone.top() is LaunchActivity)
        // The launch screen starts the first run over again, privacy dialog first.
        assertEquals(listOf(PrivacyDialog::class.java.name), dialogNames())
    }
}
