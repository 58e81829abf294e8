package com.evrarel.pixelworld

import org.junit.Test

class FirstRunExploreTest : AppTestBase() {
    @Test
    fun exploreGuest() {
        phone.start()
        phone.waitFor(500)
        println("=== start\n" + phone.describe())
        phone.tap("btnAgree", 0)
        println("=== agree\n" + phone.describe())
        phone.tap("btnTourist", 0)
        phone.tap("btnOK", 0)
        println("=== ok\n" + phone.describe())
        phone.waitFor(1500)
        println("=== wait\n" + phone.describe())
    }
    @Test
    fun exploreGoogle() {
        phone.start()
        phone.waitFor(500)
        phone.tap("btnAgree", 0)
        phone.tap("btnGoogle", 0)
        println("=== google\n" + phone.describe())
        phone.waitFor(1500)
        println("=== wait\n" + phone.describe())
        phone.tap("tvName", 0)
        println("=== name\n" + phone.describe())
        phone.tap("confirmButton", 0)
        println("=== short\n" + phone.describe() + org.robolectric.shadows.ShadowToast.getTextOfLatestToast())
        phone.type("input", "Ann")
        phone.tap("confirmButton", 0)
        phone.tap("ivCharacter", 1)
        println("=== named\n" + phone.describe())
        phone.tap("btnPaint", 0)
        println("=== paint\n" + phone.describe())
        phone.tap("btnOK", 0)
        println("=== ok\n" + phone.describe())
        phone.waitFor(500)
        println("=== wait\n" + phone.describe())
        println(com.evrarel.pixelworld.bean.UserInfo.currUserInfo?.let { it.name + " " + it.role })
    }
}
