/*
 * A Realm-stored record pairing a product id with a purchase token.
 */
package com.evrarel.pixelworld.billing

import io.realm.RealmModel
import io.realm.annotations.PrimaryKey
import io.realm.annotations.RealmClass

@RealmClass
open class OrderVerify : RealmModel {

    /**
     * The primary key, so Realm keeps one record per hash value.
     */
    @PrimaryKey
    var hash: String? = null
    var productId: String? = null
    var purchaseToken: String? = null
}
