/*
 * Fetches the media cache from Rendering's provider on each call, or null if no provider is set.
 */
package io.bidmachine.rendering.internal.controller

import io.bidmachine.rendering.Rendering
import io.bidmachine.util.cache.MediaFileCacheManager

internal object MediaCacheSupplier : () -> MediaFileCacheManager? {

    override fun invoke(): MediaFileCacheManager? =
        Rendering.getMediaCacheProvider()?.invoke()
}
