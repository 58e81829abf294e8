/*
 * Holds a uuid with its key and unlock flags; none can change.
 */
package com.evrarel.pixelworld.bean

open class TownletCache(val uuid: String, val hasKey: Boolean, val hasUnlocked: Boolean)
