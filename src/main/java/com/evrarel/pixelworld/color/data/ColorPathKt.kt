/*
 * Converts Long, Int and Short values to and from byte arrays through ByteBuffer, which uses
 * big-endian order by default. This matches the byte layout that ColorPath.toByteArray produces.
 */
@file:JvmName("ColorPathKt")

package com.evrarel.pixelworld.color.data

import java.nio.ByteBuffer

fun ByteArray?.isNullOrEmpty(): Boolean {
    if (this == null) return true
    return this.isEmpty()
}

fun Long.toByteArray(): ByteArray {
    val buffer = ByteBuffer.allocate(java.lang.Long.BYTES)
    buffer.putLong(this)
    return buffer.array()
}

fun ByteArray.toLong(): Long {
    // Reads the first 8 bytes and ignores any extra bytes. Fewer than 8 bytes throws
    // BufferUnderflowException.
    return ByteBuffer.wrap(this).long
}

fun Int.toByteArray(): ByteArray {
    val buffer = ByteBuffer.allocate(Integer.BYTES)
    buffer.putInt(this)
    return buffer.array()
}

fun ByteArray.toInt(): Int {
    // The Int and Short readers behave the same way with 4 and 2 bytes.
    return ByteBuffer.wrap(this).int
}

fun Short.toByteArray(): ByteArray {
    val buffer = ByteBuffer.allocate(java.lang.Short.BYTES)
    buffer.putShort(this)
    return buffer.array()
}

fun ByteArray.toShort(): Short {
    return ByteBuffer.wrap(this).short
}
