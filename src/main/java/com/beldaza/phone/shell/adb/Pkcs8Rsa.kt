/*
 * Pulls the public exponent out of a PKCS#8 RSA private key by nesting Der cursors. Each read
 * returns a TLV's value bytes, and a new cursor then walks those bytes as the inner structure. Any
 * malformed input, from a wrong tag to an index past the array end, is caught by runCatching and
 * becomes null.
 */
package com.beldaza.phone.shell.adb

import java.math.BigInteger

/**
 * Minimal DER reader that extracts the RSA public exponent from a PKCS#8-encoded private key.
 *
 * Walks the PKCS#8 → PrivateKeyInfo → RSAPrivateKey structure just far enough to extract
 * publicExponent (the third INTEGER inside the RSAPrivateKey sequence). Returns null if the
 * input doesn't parse.
 */
internal object Pkcs8Rsa {
    fun publicExponent(pkcs8: ByteArray): BigInteger? = runCatching {
        // PKCS#8: SEQUENCE(version, AlgorithmIdentifier, OCTET STRING(privateKey DER))
        val pki = Der(pkcs8).read(0x30)
        val pkiSeq = Der(pki)
        pkiSeq.read(0x02)                 // version (INTEGER)
        pkiSeq.read(0x30)                 // AlgorithmIdentifier
        val privKeyBytes = pkiSeq.read(0x04)

        // RSAPrivateKey DER: SEQUENCE(version, modulus, publicExponent, ...)
        val rsa = Der(Der(privKeyBytes).read(0x30))
        rsa.read(0x02)                    // version
        rsa.read(0x02)                    // modulus
        // BigInteger reads the bytes as big-endian two's complement, and DER adds a leading zero
        // when the top bit is set, so the result stays positive; e.g. 01 00 01 gives 65537.
        BigInteger(rsa.read(0x02))        // publicExponent
    }.getOrNull()

    /** Cursor over a DER byte array; supports the few primitives the extractor needs. */
    private class Der(private val b: ByteArray) {
        private var pos = 0

        /** Reads a TLV at the cursor, requiring [tag]; returns its value bytes. */
        fun read(tag: Int): ByteArray {
            require(b[pos++].toInt() and 0xFF == tag) { "unexpected tag" }
            val first = b[pos++].toInt() and 0xFF
            val len = if (first < 0x80) {
                first
            } else {
                val n = first and 0x7F
                // Long-form lengths take one to three following bytes; e.g. 82 01 2C gives n 2 and
                // length 300.
                require(n in 1..3) { "unsupported length" }
                var l = 0
                repeat(n) { l = (l shl 8) or (b[pos++].toInt() and 0xFF) }
                l
            }
            require(pos + len <= b.size) { "truncated" }
            val value = b.copyOfRange(pos, pos + len)
            pos += len
            return value
        }
    }
}
