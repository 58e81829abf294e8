/*
 * Hashes a string's bytes with SHA-256 and returns the digest as 64 lowercase hex characters.
 */
package com.evrarel.pixelworld.utils

import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

object EncryptUtil {


    @Throws(NoSuchAlgorithmException::class)
    fun sha256Encrypt(src: String): String {
        val md = MessageDigest.getInstance("SHA-256")
        val byteArray = md.digest(src.toByteArray())
        return bytes2Hex(byteArray)
    }

    private fun bytes2Hex(bts: ByteArray): String {
        val sb = StringBuilder()
        for (b in bts) {
            // Masking with 0xFF turns a signed byte into 0..255, and a one-digit result gets a
            // leading zero, e.g. 10 becomes "0a".
            val s = Integer.toHexString(b.toInt().and(0x000000FF))
            if (s.length == 1) sb.append("0")
            sb.append(s)
        }
        return sb.toString()
    }
}
