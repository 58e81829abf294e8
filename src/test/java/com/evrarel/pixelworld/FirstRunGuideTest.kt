package com.evrarel.pixelworld

import org.junit.Test

class FirstRunGuideTest : AppTestBase() {

    private fun step(name: String) {
        println("=== $name\n" + phone.describe())
    }

    @Test
    fun firstRunGuide() {
        phone.start()
        phone.waitFor(500)
        phone.tap("btnAgree", 0)
        phone.tap("btnTourist", 0)
        phone.tap("btnOK", 0)
        phone.waitFor(1500)
        phone.tap("tvName", 0)
        phone.type("input", "Ann")
        phone.tap("confirmButton", 0)
        phone.tap("btnPaint", 0)
        phone.tap("btnOK", 0)
        phone.waitFor(2000)
        step("map")
        phone.dialogs().forEach { phone.back() }
        phone.waitFor(1000)
        step("map2")
        phone.tap("guideLayer", 0)
        phone.waitFor(800)
        step("enter")
        phone.tap("guideLayer", 0)
        phone.waitFor(1500)
        step("street")
        phone.tap("guideLayer", 0)
        phone.waitFor(1500)
        step("card")
        phone.tap("guideLayer", 0)
        phone.waitFor(1500)
        step("colour")
        for (i in 1..4) {
            phone.tap("guideLayer", 0)
            phone.waitFor(600)
            step("colour$i")
        }
    }
}
