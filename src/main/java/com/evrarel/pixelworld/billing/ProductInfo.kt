/*
 * Bundles a tag, a Float value and two Int counts.
 */
package com.evrarel.pixelworld.billing

data class ProductInfo(val tag: String, val off: Float, val originalCount: Int, val nowCount: Int)
