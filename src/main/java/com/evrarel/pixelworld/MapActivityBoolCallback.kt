package com.evrarel.pixelworld

import app.draw.PermissionManager

/**
 * Ignores the permission result, treating success and failure alike.
 */
internal class MapActivityBoolCallback : PermissionManager.PermissionCallback {
    override fun onResult(success: Boolean) {

    }

}
