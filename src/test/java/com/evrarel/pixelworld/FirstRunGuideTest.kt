package com.evrarel.pixelworld

import org.junit.Test

class FirstRunGuideTest : AppTestBase() {

    private fun step(name: String) {
        println("=== $name\n" + phone.describe())
    }

    @Test
    fun firstRunGuide() {
        val spy = object : Any() {
            @com.hwangjr.rxbus.annotation.Subscribe(tags = [com.hwangjr.rxbus.annotation.Tag("draw-workss-loaded")], thread = com.hwangjr.rxbus.thread.EventThread.MAIN_THREAD)
            fun v(e: com.evrarel.pixelworld.store.DrawWorkStore.TownletsLoadedEvent) { println("DIAG loaded " + e.townlets.keys + " cache=" + cache.DataCache.instance.getCache()[MapActivity.townletsKey]) }
        }
        com.hwangjr.rxbus.RxBus.get().register(spy)
        phone.start()
        phone.waitFor(500)
        println("DIAG after start cache=" + cache.DataCache.instance.getCache()[MapActivity.townletsKey])
        phone.tap("btnAgree", 0)
        println("DIAG after agree cache=" + cache.DataCache.instance.getCache()[MapActivity.townletsKey])
        phone.tap("btnTourist", 0)
        println("DIAG after tourist cache=" + cache.DataCache.instance.getCache()[MapActivity.townletsKey])
        phone.tap("btnOK", 0)
        println("DIAG after ok cache=" + cache.DataCache.instance.getCache()[MapActivity.townletsKey] + " top=" + phone.top())
        phone.waitFor(1500)
        step("login")
        val stack = org.robolectric.util.ReflectionHelpers.getField<java.util.Deque<Any>>(phone, "stack")
        println("DIAG stack " + stack.map { org.robolectric.util.ReflectionHelpers.getField<org.robolectric.android.controller.ActivityController<*>>(it, "controller").get() })
        if (phone.find("tvName").isNotEmpty()) {
            phone.tap("tvName", 0)
            phone.type("input", "Ann")
            phone.tap("confirmButton", 0)
            phone.tap("btnPaint", 0)
            phone.tap("btnOK", 0)
        }
        phone.waitFor(2000)
        step("map")
        phone.dialogs().forEach { phone.back() }
        phone.waitFor(1000)
        step("map2")
        val map = phone.top() as MapActivity
        println("DIAG townlets=" + org.robolectric.util.ReflectionHelpers.getField<Any>(map, "townlets") + " sel=" + org.robolectric.util.ReflectionHelpers.getField<Any>(map, "selectedUuid") + " guide=" + map.guide + " step=" + com.evrarel.pixelworld.utils.RI.loadOptionInt(map, "key.guide.step", -1) + " first=" + com.evrarel.pixelworld.utils.RI.loadOptionBoolean(map, "key.first.launch", true))
        println("DIAG llEnter " + map.binding.llEnter.width + "x" + map.binding.llEnter.height + " panel=" + map.binding.rlTownleLayout.visibility)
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
