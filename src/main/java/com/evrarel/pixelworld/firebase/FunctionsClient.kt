/*
 * Hands out callable HTTPS function references by name from one shared FirebaseFunctions. Each
 * call or property read builds a fresh reference, and the caller supplies the data and invokes it.
 */
package com.evrarel.pixelworld.firebase

import com.google.firebase.functions.FirebaseFunctions

class FunctionsClient {

    companion object {

        private val instance by lazy { FunctionsClient() }

        fun get(): FunctionsClient = instance
    }

    private val functions = FirebaseFunctions.getInstance()

    fun getRewardKeyFunction() = functions.getHttpsCallable("rewardKey")

    val productsFunction get() = functions.getHttpsCallable("products")

    val checkOrderFunction get() = functions.getHttpsCallable("checkOrder")

    fun getRewardPropsFunction() = functions.getHttpsCallable("rewardProps")

    fun getUnlockMapFunction() = functions.getHttpsCallable("unlockMap")

}
