package com.evrarel.pixelworld.event

/**
 * Posted by CommonKit once the remote config has set CommonKit.mapBanner.
 */
class MapBannerLoadedEvent

/**
 * Posted by CommonKit once the remote config has set CommonKit.dialogBanner.
 */
class DialogBannerLoadedEvent
