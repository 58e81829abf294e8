/*
 * Holds a share link with its expiry time, cache flag and upload progress.
 */
package com.evrarel.pixelworld.bean

import network.ProgressRequestBody

data class ShareInfo(
    var shareUrl: String? = null,
    var expiredDate: Long = 0,
    var isCache: Boolean = false,
    var progress: ProgressRequestBody.Progress? = null
    )
