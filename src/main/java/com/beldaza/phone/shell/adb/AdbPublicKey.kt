/*
 * Serializes a 2048-bit RSA public key into adb's fixed 524-byte layout, precomputing the
 * Montgomery constants n0inv and rr alongside the modulus.
 */
package com.beldaza.phone.shell.adb

import java.math.BigInteger
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.interfaces.RSAPublicKey

/**
 * adb's public key encoding:
 *
 *     uint32_t modulus_size_words;    // 64: the modulus is held as 64 little-endian 32-bit words
 *     uint32_t n0inv;                 // -N^(-1) mod 2^32
 *     <modulus>                       // 256 bytes, little-endian
 *     <rr>                            // (2^2048)^2 mod N, 256 bytes, little-endian
 *     uint32_t exponent;              // public exponent
 */
object AdbPublicKey {
    fun encode(key: RSAPublicKey): ByteArray {
        val n = key.modulus
        require(n.bitLength() == 2048) { "adb keys are RSA-2048" }

        // n0inv = 2^32 - (N^-1 mod 2^32)
        val twoPow32 = BigInteger.ONE.shiftLeft(32)
        val nLow = n.mod(twoPow32)
        // For N mod 2^32 = 3 the inverse is 2863311531, so n0 is 1431655765; modInverse throws
        // ArithmeticException for an even N.
        val n0 = twoPow32.subtract(nLow.modInverse(twoPow32))

        // RR = 2^(WORDS * 32 * 2) mod N
        val rr = BigInteger.ONE.shiftLeft(WORDS * 32 * 2).mod(n)

        val buf = ByteBuffer.allocate(SIZE).order(ByteOrder.LITTLE_ENDIAN)
        buf.putInt(WORDS)
        buf.putInt(n0.toInt())
        buf.put(EdPoint.toLe(n, WORDS * 4))
        buf.put(EdPoint.toLe(rr, WORDS * 4))
        // The exponent is stored as a single 32-bit word.
        buf.putInt(key.publicExponent.toInt())
        return buf.array()
    }

    private const val WORDS = 64

    // 4 + 4 + 256 + 256 + 4
    const val SIZE = 524
}
