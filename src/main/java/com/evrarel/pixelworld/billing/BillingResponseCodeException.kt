/*
 * Carries a billing response code as an exception, so failures hold the numeric code.
 */
package com.evrarel.pixelworld.billing

class BillingResponseCodeException(val code: Int) : Exception()
