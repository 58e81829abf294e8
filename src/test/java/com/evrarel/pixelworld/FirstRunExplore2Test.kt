package com.evrarel.pixelworld

import com.evrarel.pixelworld.server.StandInServer
import com.evrarel.pixelworld.utils.RI
import org.junit.After
import org.junit.Test
import org.robolectric.RuntimeEnvironment

class FirstRunExplore2Test : AppTestBase() {
    @After fun back() { StandInServer.forceVersion = "1.4.30" }
    @Test
    fun xexploreForceFresh() {
        StandInServer.forceVersion = "1.10.0"
        phone.start()
        phone.waitFor(800)
        println("=== start\n" + phone.describe())
        phone.tap("btnOK", 0)
        println("=== update\n" + phone.describe())
    }
    @Test
    fun exploreForceAccepted() {
        StandInServer.forceVersion = "1.10.0"
        RI.savePrefs(RuntimeEnvironment.getApplication(), "key.access.privacy", true)
        val spy = object : Any() {
            @com.hwangjr.rxbus.annotation.Subscribe(tags = [com.hwangjr.rxbus.annotation.Tag("VERSION_LOADED")], thread = com.hwangjr.rxbus.thread.EventThread.MAIN_THREAD)
            fun v(e: com.evrarel.pixelworld.store.VersionStore.VersionEvent) { println("SPY got " + e.version) }
        }
        com.hwangjr.rxbus.RxBus.get().register(spy)
        io.reactivex.plugins.RxJavaPlugins.setErrorHandler { println("RXERR " + it); it.printStackTrace(System.out) }
        phone.start()
        println("=== start0\n" + phone.describe())
        phone.waitFor(800)
        println("=== start\n" + phone.describe())
        phone.tap("btnCancel", 0)
        println("=== exit\n" + phone.describe())
    }
}
