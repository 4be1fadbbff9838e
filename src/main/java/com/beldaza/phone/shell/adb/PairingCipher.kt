/*
 * Seals and opens pairing messages with AES-GCM, building a fresh Cipher per call whose nonce
 * comes from that direction's call count, so both peers must process messages in the same order.
 */
package com.beldaza.phone.shell.adb

import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * AES-128-GCM with counter-based nonces: the key is a 16-byte HKDF-SHA256 derivation of the key
 * material, and a little-endian u64 counter occupies the first 8 bytes of the 96-bit GCM nonce.
 * The two directions keep independent counters.
 */
internal class PairingCipher(keyMaterial: ByteArray) {
    private val key = SecretKeySpec(
        Hkdf.sha256(keyMaterial, salt = null, info = INFO, length = 16),
        "AES",
    )
    private var encSeq = 0L
    private var decSeq = 0L

    fun encrypt(plain: ByteArray): ByteArray = run(Cipher.ENCRYPT_MODE, encSeq++, plain)

    fun decrypt(sealed: ByteArray): ByteArray {
        // The counter advances only after doFinal returns, so a message failing authentication
        // throws without consuming its sequence number.
        val out = run(Cipher.DECRYPT_MODE, decSeq, sealed)
        decSeq++
        return out
    }

    private fun run(mode: Int, seq: Long, data: ByteArray): ByteArray {
        val nonce = ByteArray(12) // seq little-endian in bytes 0..7; bytes 8..11 zero
        // Example: seq 258 gives nonce bytes 02 01 00 00 00 00 00 00, then four zero bytes.
        for (i in 0 until 8) nonce[i] = (seq ushr (8 * i)).toByte()
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(mode, key, GCMParameterSpec(128, nonce))
        return cipher.doFinal(data)
    }

    companion object {
        private val INFO = "adb pairing_auth aes-128-gcm key".toByteArray(Charsets.US_ASCII)
    }
}
