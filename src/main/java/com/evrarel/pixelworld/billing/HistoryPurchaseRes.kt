/*
 * Wraps a billing library Purchase that may be null, as one result.
 */
package com.evrarel.pixelworld.billing

import com.android.billingclient.api.Purchase

data class HistoryPurchaseRes(val value: Purchase?)
