/*
 * Drives the About, web page and permission screens through the test phone and checks what each
 * shows, loads or requests. The About test walks from the map to About, the agreement page, back,
 * the website and back, and expects the same map instance at the end. The permission test feeds a
 * grant straight into the screen's result callback instead of answering a dialog.
 */
package com.evrarel.pixelworld

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.webkit.WebView
import com.evrarel.pixelworld.ui.activity.AboutActivity
import com.evrarel.pixelworld.ui.activity.PermissionActivity
import com.evrarel.pixelworld.ui.activity.WebActivity
import com.google.firebase.auth.FirebaseAuth
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/**
 * About, the web page screen and the permission screen, opened as the program opens them.
 */
class AboutWebPermissionTest : AppTestBase() {

    /**
     * Robolectric's shadow records the last URL the first webView was told to load.
     */
    private fun loadedUrl() = shadowOf(phone.view("webView", 0) as WebView).lastLoadedUrl

    @Test
    fun aboutOpensFromTheMapShowsTheAppAndOpensTheAgreementAndTheWebsite() {
        FirebaseAuth.getInstance().signInAnonymously()
        phone.open(Intent(app, MapActivity::class.java))
        // Kept to prove that back returns to this very map instance, not a new one.
        val map = phone.top()
        phone.tap("ivUserRight", 0)
        assertTrue(phone.top() is AboutActivity)
        assertEquals("Version 1.4.30", text("tvVersion"))

        phone.tap("tvUserAgreement", 0)
        assertTrue(phone.top() is WebActivity)
        assertEquals("User Agreement", text("tvTitle"))
        assertEquals("file:///android_asset/user_agreement.html", loadedUrl())
        phone.tap("btnBack", 0)
        assertTrue(phone.top() is AboutActivity)

        phone.tap("tvWebsite", 0)
        // The website opens outside the app, so the check reads the last intent the phone sent
        // out.
        assertEquals(Uri.parse("https://www.studio.example/"), phone.outside.last().data)

        phone.tap("btnBack", 0)
        assertSame(map, phone.top())
    }

    @Test
    fun thePermissionScreenAsksAndClosesOnTheAnswer() {
        FirebaseAuth.getInstance().signInAnonymously()
        phone.open(Intent(app, PermissionActivity::class.java)
            .putExtra("key_extra", 1111)
            .putExtra("key_music_index", 1))
        val screen = phone.top()!!
        // The screen asks on start, using the request code from the key_extra extra.
        val request = shadowOf(screen).lastRequestedPermission
        assertEquals(1111, request.requestCode)
        assertEquals(listOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), request.requestedPermissions.toList())

        screen.onRequestPermissionsResult(1111, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        phone.settle()
        // Once the answer is in and the work has settled, no activity is left on top.
        assertNull(phone.top())
    }
}
