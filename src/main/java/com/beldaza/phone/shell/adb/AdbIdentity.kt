/*
 * Holds the RSA key pair and name that identify this device to adbd, and derives from them the
 * adb-format public key line and a self-signed certificate, each built once on first access. An
 * identity comes either from generate, as a fresh 2048-bit key with exponent F4, or from a stored
 * PKCS#8 private key through fromPkcs8. A JCA RSAPrivateKey carries only the modulus and private
 * exponent, so fromPkcs8 rebuilds the public half with an exponent found by publicExponent. When
 * no exponent can be read, publicExponent tries F4 with a sign-and-verify check in signsWith.
 */
package com.beldaza.phone.shell.adb

import java.math.BigInteger
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.PrivateKey
import java.security.PublicKey
import java.security.Signature
import java.security.cert.X509Certificate
import java.security.interfaces.RSAPrivateCrtKey
import java.security.interfaces.RSAPrivateKey
import java.security.interfaces.RSAPublicKey
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.RSAKeyGenParameterSpec
import java.security.spec.RSAPublicKeySpec
import java.util.Base64

/**
 * The RSA identity this device uses to authenticate to adbd.
 */
class AdbIdentity(
    val keyPair: KeyPair,
    /** Label appended to the adb public key line. */
    val name: String,
) {
    val publicKey: RSAPublicKey
        get() = keyPair.public as RSAPublicKey

    /** A self-signed certificate for this key pair. Built on first use. */
    val certificate: X509Certificate by lazy { SelfSignedCertificate.create(keyPair) }

    /** The Base64 adb-format public key, followed by the name with whitespace replaced by underscores. */
    val adbPublicKey: String by lazy {
        // Each whitespace character becomes one underscore, so the name "my  phone" with two
        // spaces gives the line "<base64> my__phone".
        Base64.getEncoder().encodeToString(AdbPublicKey.encode(publicKey)) + " " + name.replace(Regex("\\s"), "_")
    }

    companion object {
        /**
         * F4 is 65537, used both for new keys and as the last exponent tried for a stored key that
         * does not carry its own.
         */
        val PUBLIC_EXPONENT: BigInteger = RSAKeyGenParameterSpec.F4

        fun generate(name: String): AdbIdentity {
            val generator = KeyPairGenerator.getInstance("RSA")
            generator.initialize(RSAKeyGenParameterSpec(2048, PUBLIC_EXPONENT))
            return AdbIdentity(generator.generateKeyPair(), name)
        }

        /**
         * Rebuild an identity from a stored PKCS#8 private key.
         *
         * The public exponent is recovered by [publicExponent]; a key whose exponent cannot be
         * recovered or verified is refused with [AdbKeyUnreadableException].
         */
        fun fromPkcs8(pkcs8: ByteArray, name: String): AdbIdentity {
            val factory = KeyFactory.getInstance("RSA")
            val key = try {
                // Any failure of the key factory is reported as AdbKeyUnreadableException, so
                // callers deal with a single exception type.
                factory.generatePrivate(PKCS8EncodedKeySpec(pkcs8))
            } catch (e: Exception) {
                throw AdbKeyUnreadableException("stored key is not valid PKCS#8", e)
            }
            val privateKey = key as? RSAPrivateKey
                ?: throw AdbKeyUnreadableException("stored key is not RSA (${key::class.java.simpleName})")
            // The public key pairs the private key's modulus with the recovered exponent;
            // publicExponent throws before this point if it finds none.
            val publicKey = factory.generatePublic(
                RSAPublicKeySpec(privateKey.modulus, publicExponent(privateKey, pkcs8)),
            ) as RSAPublicKey
            return AdbIdentity(KeyPair(publicKey, privateKey), name)
        }

        @Throws(AdbKeyUnreadableException::class)
        internal fun publicExponent(key: RSAPrivateKey, pkcs8: ByteArray): BigInteger {
            // The exponent is taken first from a CRT key and then from the raw PKCS#8 bytes
            // through Pkcs8Rsa; a zero or negative value from either source counts as absent, so
            // the next source is tried.
            val fromKey = (key as? RSAPrivateCrtKey)?.publicExponent?.takeIf { it.signum() > 0 }
                ?: Pkcs8Rsa.publicExponent(pkcs8)?.takeIf { it.signum() > 0 }
            if (fromKey != null) return fromKey
            // If the signature check does not pass, refuse the key rather than building a public key
            // that does not match it.
            if (signsWith(key, PUBLIC_EXPONENT)) return PUBLIC_EXPONENT
            throw AdbKeyUnreadableException("cannot recover the public exponent of the stored key")
        }

        /**
         * Signs a fixed probe with the private key and verifies it with a public key built from
         * the same modulus and e; the result is true only when the two match, and any exception
         * gives false.
         */
        private fun signsWith(key: RSAPrivateKey, e: BigInteger): Boolean = runCatching {
            val publicKey = KeyFactory.getInstance("RSA")
                .generatePublic(RSAPublicKeySpec(key.modulus, e))
            val probe = "beldaza-adb-key-check".toByteArray()
            val signature = Signature.getInstance("SHA256withRSA").run {
                initSign(key)
                update(probe)
                sign()
            }
            Signature.getInstance("SHA256withRSA").run {
                initVerify(publicKey)
                update(probe)
                verify(signature)
            }
        }.getOrDefault(false)
    }
}
