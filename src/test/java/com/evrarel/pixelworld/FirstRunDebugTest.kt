package com.evrarel.pixelworld

import com.evrarel.pixelworld.server.StandInServer
import com.evrarel.pixelworld.utils.RI
import com.google.firebase.auth.FirebaseAuth
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

class FirstRunDebugTest : AppTestBase() {
    @Test
    fun handoff() {
        ShadowLog.stream = System.out
        val app = RuntimeEnvironment.getApplication()
        RI.savePrefs(app, "key.access.privacy", true)
        val uid = FirebaseAuth.getInstance().signInAnonymously().result.user!!.uid
        RI.savePrefs(app, "${uid}key_map_version_16", true)
        phone.start()
        println("=== start\n" + phone.describe())
        for (i in 0 until 10) { phone.waitFor(100); println("=== $i\n" + phone.describe()) }
    }
    @Test
    fun update() {
        StandInServer.forceVersion = "1.10.0"
        phone.start()
        phone.waitFor(1000)
        println("=== start\n" + phone.describe())
        val b = phone.view("btnOK", 0)
        println("BTN " + (b as android.widget.TextView).text)
        b.performClick()
        val act = phone.top()!!
        while (true) { val i = org.robolectric.Shadows.shadowOf(act).nextStartedActivity ?: break; println("STARTED $i") }
        phone.settle()
        println("=== tapped\n" + phone.describe() + phone.outside)
        StandInServer.forceVersion = "1.4.30"
    }
}
