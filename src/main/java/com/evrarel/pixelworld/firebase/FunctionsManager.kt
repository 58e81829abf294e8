/*
 * Hands out callable references to five named HTTPS Cloud Functions on the default Firebase
 * Functions instance. Each getter only builds a reference and does not invoke it, so the caller
 * supplies the data and runs the call.
 */
package com.evrarel.pixelworld.firebase

import com.google.firebase.functions.FirebaseFunctions
import com.google.firebase.functions.HttpsCallableReference

class FunctionsManager {
    private val functions: FirebaseFunctions = FirebaseFunctions.getInstance()
    fun getUnlockMapCallable(): HttpsCallableReference = functions.getHttpsCallable("unlockMap")
    fun getRewardPropsCallable(): HttpsCallableReference = functions.getHttpsCallable("rewardProps")
    fun getProductsCallable(): HttpsCallableReference = functions.getHttpsCallable("products")
    fun getCheckOrderCallable(): HttpsCallableReference = functions.getHttpsCallable("checkOrder")
    fun getRewardKeyCallable(): HttpsCallableReference = functions.getHttpsCallable("rewardKey")

    companion object {
        // Built on first getInstance call; a default Kotlin lazy is synchronized, so racing first
        // calls share one instance.
        private val defaultInstance: FunctionsManager by lazy { FunctionsManager() }
        fun getInstance() = defaultInstance
    }
}
