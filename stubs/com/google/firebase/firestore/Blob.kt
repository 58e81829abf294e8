// Stand-in for Cloud Firestore's immutable bytes value.
package com.google.firebase.firestore

class Blob private constructor(private val bytes: ByteArray) {

    fun toBytes(): ByteArray = bytes.copyOf()

    override fun equals(other: Any?) = other is Blob && bytes.contentEquals(other.bytes)

    override fun hashCode() = bytes.contentHashCode()

    companion object {
        @JvmStatic
        fun fromBytes(bytes: ByteArray) = Blob(bytes.copyOf())
    }
}
