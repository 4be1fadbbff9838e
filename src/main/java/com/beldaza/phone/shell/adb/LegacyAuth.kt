/*
 * Signs a token as-is with raw RSA over a hand-built PKCS#1 v1.5 block; the token is never hashed
 * here.
 */
package com.beldaza.phone.shell.adb

import javax.crypto.Cipher

// ADB 1.0 RSA sign: PKCS#1 v1.5 with fixed 00 01 FF..FF DigestInfo(SHA1) prefix + token.
object LegacyAuth {
    private val SHA1_PREFIX = byteArrayOf(
        0x30, 0x21, 0x30, 0x09, 0x06, 0x05, 0x2b, 0x0e,
        0x03, 0x02, 0x1a, 0x05, 0x00, 0x04, 0x14,
    )

    fun sign(identity: AdbIdentity, token: ByteArray): ByteArray {
        // Modulus size in bytes, rounded up; 2048 bits gives 256.
        val len = (identity.publicKey.modulus.bitLength() + 7) / 8
        val digestInfo = SHA1_PREFIX + token
        require(digestInfo.size + 11 <= len) { "token too long: ${token.size}" }
        val em = ByteArray(len)
        em[1] = 0x01.toByte()
        // Pads with FF up to one byte before digestInfo; that byte and em[0] stay zero.
        for (i in 2 until len - digestInfo.size - 1) em[i] = 0xff.toByte()
        digestInfo.copyInto(em, len - digestInfo.size)

        val cipher = Cipher.getInstance("RSA/ECB/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, identity.keyPair.private)
        return cipher.doFinal(em)
    }
}
