/*
 * Holds an order's fields as mutable values, with the purchase time as a Long.
 */
package com.evrarel.pixelworld.billing

data class Order(
    var orderId: String,
    var packageName: String,
    var productId: String,
    var purchaseTime: Long,
    var purchaseState: Int,
    var developerPayload: String,
    var purchaseToken: String
)
