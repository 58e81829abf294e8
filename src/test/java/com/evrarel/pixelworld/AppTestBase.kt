package com.evrarel.pixelworld

import cache.TownletCacheHolder
import com.android.billingclient.api.BillingClient
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.functions.GameServer
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * One Robolectric configuration for every test (the JNI libraries load into one class loader), and
 * a fresh install: the stand-ins' state is static, so it is emptied before each test.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = Phone.SCREEN, shadows = [Phone.MediaScanner::class])
abstract class AppTestBase {

    val phone = Phone()

    @Before
    fun freshInstall() {
        FirebaseAuth.reset()
        FirebaseFirestore.reset()
        GameServer.paidOrders.clear()
        BillingClient.testPurchases.clear()
        TownletCacheHolder.instance.clear()
    }
}
