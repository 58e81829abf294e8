package com.evrarel.pixelworld

import com.evrarel.pixelworld.bean.Townlet
import com.evrarel.pixelworld.utils.RI
import com.google.firebase.auth.FirebaseAuth
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.util.ReflectionHelpers

class MapExploreTest : AppTestBase() {
    @Test
    fun explore() {
        FirebaseAuth.getInstance().signInAnonymously()
        RI.savePrefs(RuntimeEnvironment.getApplication(), "key.access.privacy", true)
        phone.start()
        phone.waitFor(1500)
        val a = phone.top()
        println("=== top " + a)
        val ts: List<Townlet> = ReflectionHelpers.getField(a, "townlets")
        println("=== townlets " + ts.map { it.uuid + ":" + it.hasUnlocked + ":" + it.createTime })
        println("=== sel " + ReflectionHelpers.getField<String>(a, "selectedUuid") + " map " + ReflectionHelpers.getField<Any?>(a, "itemMap"))
        phone.back()
        println("=== map\n" + phone.describe())
        phone.shot("/tmp/map-scratch/map.png")
        phone.touch("lavBitmap", 122f, 338f)
        phone.waitFor(500)
        println("=== touched\n" + phone.describe())
        phone.shot("/tmp/map-scratch/map2.png")
    }
}
