/*
 * Realm-stored record of two asset strings, normal and finish, plus an x, y position.
 */
package com.evrarel.pixelworld.bean

import io.realm.RealmModel
import io.realm.annotations.RealmClass

@RealmClass
open class Gift : RealmModel {

    var assetsNormal: String = ""

    var assetsFinish: String = ""

    var x: Int = 0

    var y: Int = 0

}
