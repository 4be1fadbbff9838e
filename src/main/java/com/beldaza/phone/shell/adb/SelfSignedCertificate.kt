/*
 * Builds the self-signed X.509 v3 certificate adb's TLS shows for a key pair, writing the DER by
 * hand (Android has no sun.security.x509) and signing it with SHA256withRSA.
 */
package com.beldaza.phone.shell.adb

import java.io.ByteArrayOutputStream
import java.math.BigInteger
import java.security.KeyPair
import java.security.SecureRandom
import java.security.Signature
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Code that builds a self-signed X.509 certificate by writing its DER by hand and signing it with
 * SHA256withRSA.
 */
object SelfSignedCertificate {
    /**
     * AlgorithmIdentifier: a SEQUENCE of the OID and a DER NULL (05 00). X.509 requires the copy
     * inside the signed part to match the copy after it.
     */
    private val SHA256_WITH_RSA = der(0x30, der(0x06, byteArrayOf(0x2a, 0x86.toByte(), 0x48, 0x86.toByte(), 0xf7.toByte(), 0x0d, 0x01, 0x01, 0x0b)), byteArrayOf(0x05, 0x00))
    /**
     * Used as issuer and subject alike, which makes the certificate self-signed: one SET holding
     * one attribute with a UTF8String value.
     */
    private val NAME = der(0x30, der(0x31, der(0x30, der(0x06, byteArrayOf(0x55, 0x04, 0x03)), der(0x0c, "Beldaza adb".toByteArray()))))
    private const val DAY_MS = 86_400_000L

    fun create(keyPair: KeyPair): X509Certificate {
        val now = System.currentTimeMillis()
        // X.509 field order: [0] version 2 (meaning v3), serial, algorithm, issuer, validity,
        // subject, key. A random 63-bit value plus one keeps the serial in 1..2^63, so it is never
        // zero or negative.
        val tbs = der(
            0x30,
            der(0xa0, der(0x02, byteArrayOf(2))),
            der(0x02, BigInteger(63, SecureRandom()).add(BigInteger.ONE).toByteArray()),
            SHA256_WITH_RSA,
            NAME,
            der(0x30, utcTime(now - DAY_MS), utcTime(now + 3650 * DAY_MS)),
            NAME,
            keyPair.public.encoded,
        )
        val signature = Signature.getInstance("SHA256withRSA").run {
            initSign(keyPair.private)
            update(tbs)
            sign()
        }
        // The BIT STRING's leading 0 says there are no unused bits.
        val cert = der(0x30, tbs, SHA256_WITH_RSA, der(0x03, byteArrayOf(0) + signature))
        // Parsing the bytes back throws if the DER is malformed.
        return CertificateFactory.getInstance("X.509").generateCertificate(cert.inputStream()) as X509Certificate
    }

    private fun utcTime(ms: Long): ByteArray {
        // Formatted in UTC so the trailing Z holds whatever the device's zone is.
        val format = SimpleDateFormat("yyMMddHHmmss'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
        return der(0x17, format.format(Date(ms)).toByteArray(Charsets.US_ASCII))
    }

    /** One TLV: tag, definite length, then the parts concatenated. */
    private fun der(tag: Int, vararg parts: ByteArray): ByteArray {
        val body = parts.fold(ByteArray(0)) { acc, p -> acc + p }
        val out = ByteArrayOutputStream()
        out.write(tag)
        val n = body.size
        // 0x81 adds one length byte and 0x82 adds two big-endian ones, so a 300-byte body gets 82
        // 01 2C.
        when {
            n < 0x80 -> out.write(n)
            n < 0x100 -> { out.write(0x81); out.write(n) }
            else -> { out.write(0x82); out.write(n shr 8); out.write(n and 0xff) }
        }
        out.write(body)
        return out.toByteArray()
    }
}
