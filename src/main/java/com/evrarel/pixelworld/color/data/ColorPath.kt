/*
 * A pixel position with a color that packs into one 64-bit value: x in the top 16 bits, y in the
 * next 16, color in the low 32. Equality and hashCode use only the position, so hashed sets keep
 * one entry per pixel.
 */
package com.evrarel.pixelworld.color.data

class ColorPath (
        var x: Short,
        var y: Short,
        var color: Int
) {

    constructor(l: Long): this(
            x = l.ushr(48).and(0xffff).toShort(),
            y = l.ushr(32).and(0xffff).toShort(),
            color = l.and(0xffffffff).toInt())

    override fun equals(other: Any?): Boolean {
        return (other as? ColorPath)?.let {
            x == other.x && y == other.y
        } ?: false
    }

    override fun hashCode(): Int {
        return x * 31 + y
    }

    fun toByteArray(): ByteArray {
        // The y mask is needed because a negative y sign-extends: y = -1 shifted left by 32 sets
        // bits 32 to 63, and without the mask it would overwrite x.
        val l = (x.toLong() shl 48) or ((y.toLong() shl 32).and(0xffff_0000_0000L)) or (color.toLong() and 0xffff_ffff)
        return l.toByteArray()
    }

    override fun toString(): String {
        return "x:$x  y:$y  color:$color"
    }
}
