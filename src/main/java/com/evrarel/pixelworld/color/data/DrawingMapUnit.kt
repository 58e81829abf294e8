/*
 * A map cell position with a uuidIndex and an animation flag. Equality compares only x and y.
 */
package com.evrarel.pixelworld.color.data

class DrawingMapUnit {
    var x: Short = 0
    var y: Short = 0
    /**
     * Stays -1 unless the four-argument constructor sets it.
     */
    var uuidIndex: Short = -1
    var isAnim = false

    constructor()

    constructor(x: Short, y: Short) {
        this.x = x
        this.y = y
    }

    constructor(x: Short, y: Short, uuidIndex: Short, anim: Boolean) {
        this.x = x
        this.y = y
        this.uuidIndex = uuidIndex
        isAnim = anim
    }

    override fun equals(other: Any?): Boolean {
        return (other as? DrawingMapUnit)?.let {
            x == other.x && y == other.y
        } ?: false
    }

}
