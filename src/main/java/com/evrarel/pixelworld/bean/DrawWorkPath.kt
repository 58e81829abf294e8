/*
 * A Realm-stored record pairs a primary-key uuid with one byte array and has no behaviour of its
 * own.
 */
package com.evrarel.pixelworld.bean

import io.realm.RealmModel
import io.realm.annotations.PrimaryKey
import io.realm.annotations.RealmClass

/**
 * The painted path of one DrawWork, kept apart from it under the same uuid: 8-byte records of
 * x, y and colour.
 */
@RealmClass
open class DrawWorkPath : RealmModel {

    @PrimaryKey
    var uuid: String? = null
    var drawPath: ByteArray? = null
}
