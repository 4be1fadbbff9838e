/*
 * HKDF with HMAC-SHA256 (RFC 5869): extract with the salt (zeros when absent), then expand the
 * info into the requested number of bytes.
 */
package com.beldaza.phone.shell.adb

import java.io.ByteArrayOutputStream
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

object Hkdf {
    fun sha256(ikm: ByteArray, salt: ByteArray?, info: ByteArray, length: Int): ByteArray {
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(salt?.takeIf { it.isNotEmpty() } ?: ByteArray(32), "HmacSHA256"))
        mac.init(SecretKeySpec(mac.doFinal(ikm), "HmacSHA256"))
        val out = ByteArrayOutputStream()
        var block = ByteArray(0)
        var counter = 1
        while (out.size() < length) {
            mac.update(block)
            mac.update(info)
            mac.update(counter++.toByte())
            block = mac.doFinal()
            out.write(block)
        }
        return out.toByteArray().copyOf(length)
    }
}
