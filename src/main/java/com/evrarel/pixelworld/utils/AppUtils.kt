/*
 * Checks whether a package is installed by asking the package manager for its info.
 */
package com.evrarel.pixelworld.utils

import android.content.Context

object AppUtils {

    val PKG_FACEBOOK = "com.facebook.katana"

    fun isAppInstalled(ctx: Context, pkg: String): Boolean {
        return try {
            ctx.packageManager.getPackageInfo(pkg, 0)
            true
        } catch (e: Throwable) {
            false
        }
    }

    fun isInstalledFB(ctx: Context): Boolean {
        return isAppInstalled(ctx, PKG_FACEBOOK)
    }
}
