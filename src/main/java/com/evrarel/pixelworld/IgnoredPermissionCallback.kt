/*
 * Passed to PermissionManager.checkPermission from MapActivity.onCreate, so the permission request
 * runs with no follow-up action.
 */
package com.evrarel.pixelworld

import app.draw.PermissionManager

/**
 * Ignores the permission result, treating success and failure alike.
 */
internal class IgnoredPermissionCallback : PermissionManager.PermissionCallback {
    override fun onResult(success: Boolean) {

    }

}
