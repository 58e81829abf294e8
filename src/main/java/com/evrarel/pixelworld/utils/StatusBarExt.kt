/*
 * Measures the system bars from framework dimension resources and changes the window so the status
 * bar is transparent. The navigation bar height is 0 unless isNavigationBarShow reports the bar as
 * present. setStatusBarTranslucent then uses that height as a bottom margin on the content view.
 */
package com.evrarel.pixelworld.utils

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.LinearLayout

/***************************** 屏幕方面 *************************************/
fun Context.getStatusBarHeight() : Int {
    var statusBarHeight = 0
    // getIdentifier returns 0 when the resource is absent, so the height stays 0 instead of
    // failing.
    val resourceId = resources.getIdentifier("status_bar_height", "dimen", "android")
    if (resourceId > 0) {
        statusBarHeight = resources.getDimensionPixelSize(resourceId)
    }
    return statusBarHeight
}

//导航栏是否显示
private fun Context.isNavigationBarShow() : Boolean {
    val identifier = resources
        .getIdentifier("config_showNavigationBar", "bool", "android")
    val boolNav = if (identifier > 0) { resources.getBoolean(identifier) } else { false }
    // A system property read by reflection overrides the framework flag when it is exactly "1"
    // (false) or "0" (true); any other value or any exception falls back to boolNav.
    try {
        val clazz = Class.forName("android.os.SystemProperties")
        val method = clazz.getMethod("get", String::class.java)
        val mainKey =
            method.invoke(clazz, "qemu.hw.mainkeys")
        if ("1" == mainKey)
            return false
        if ("0" == mainKey)
            return true
    } catch (e: Exception) {
    }
    return boolNav
}

//获取虚拟导航栏高度
fun Context.getNavigationBarHeight() : Int {
    var height = 0
    if (isNavigationBarShow()) {
        val resourceId = resources
            .getIdentifier("navigation_bar_height", "dimen", "android")
        if (resourceId > 0) {
            height = resources.getDimensionPixelSize(resourceId)
        }
    }
    return height
}

private fun Activity.createStatusBarView(resID: Int): View {
    val result = View(this)
    val params = LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        getStatusBarHeight()
    )
    result.layoutParams = params
    result.setBackgroundResource(resID)
    return result
}

/**
 * Each call appends one more full-width view, as tall as the status bar, to the end of the decor
 * view's children.
 */
fun Activity.setStatusBarDrawable(resID: Int) {
    val decorView = window.decorView
    val decorViewGroup = decorView as? ViewGroup
    decorViewGroup?.addView(createStatusBarView(resID))
    // statusBarColor only takes effect while FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is set, so the flag
    // is added before the color is set.
    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
    window.statusBarColor = Color.TRANSPARENT
}

fun Activity.setStatusBarTranslucent() {
    window.run {
        // The translucent-status flag must be cleared, or the window ignores the statusBarColor
        // set below.
        clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        addFlags(
                WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION
                        or WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS
        )
        statusBarColor = Color.TRANSPARENT
        navigationBarColor = Color.BLACK

        val contentView = findViewById<ViewGroup>(android.R.id.content)
        // The margin is set only when the content view has MarginLayoutParams; otherwise the
        // layout is left as it is.
        val params = contentView.layoutParams as? ViewGroup.MarginLayoutParams
        params?.also {
            it.bottomMargin = getNavigationBarHeight()
        }
    }
}
