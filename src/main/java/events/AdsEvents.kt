package events

/**
 * Posted under "ADS_BUY_RES" when a remove-ads purchase ends. alreadyOwned is true when Play
 * reports the item as owned; responseCode is the Play billing response code (0 is OK).
 */
data class AdsBuyResult(
    val success: Boolean,
    val alreadyOwned: Boolean = false,
    val responseCode: Int = 0
)

/**
 * Posted under "ADS_STATE_CHANGED" when the remove-ads state may have changed. The state itself is
 * RemoveAdsManager.get().removeAds.
 */
data class AdsStateChanged(val state: Boolean)
