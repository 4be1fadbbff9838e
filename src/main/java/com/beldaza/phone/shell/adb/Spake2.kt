/*
 * SPAKE2 over edwards25519, byte for byte as BoringSSL's spake25519 (which adb pairing uses):
 * the message is 8·x·B plus the password scalar times M (Alice) or N (Bob), and the key is
 * SHA-512 over the length-prefixed names, messages, shared point and password hash.
 */
package com.beldaza.phone.shell.adb

import java.math.BigInteger
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest
import java.security.SecureRandom

class Spake2(
    private val role: Role,
    private val myName: ByteArray,
    private val theirName: ByteArray,
) {
    enum class Role { ALICE, BOB }

    private var privateKey: BigInteger? = null
    private var passwordScalar = BigInteger.ZERO
    private var passwordHash = ByteArray(0)
    private var myMessage = ByteArray(0)

    fun generateMessage(password: ByteArray, random: SecureRandom): ByteArray =
        generateMessage(password, ByteArray(64).also(random::nextBytes))

    /** [seed] (64 bytes) is reduced mod l and multiplied by the cofactor to give the private key. */
    fun generateMessage(password: ByteArray, seed: ByteArray): ByteArray {
        val key = (EdPoint.fromLe(seed) % EdPoint.L).shiftLeft(3)
        passwordHash = MessageDigest.getInstance("SHA-512").digest(password)
        // Adds l, 2l and 4l as needed so the scalar is a multiple of eight (BoringSSL's fix that
        // clears the small-order part of the mask).
        var w = EdPoint.fromLe(passwordHash) % EdPoint.L
        for (bit in 0..2) if (w.testBit(bit)) w += EdPoint.L.shiftLeft(bit)
        passwordScalar = w
        val mask = (if (role == Role.ALICE) M else N) * w
        myMessage = (EdPoint.BASE * key + mask).encode()
        privateKey = key
        return myMessage.copyOf()
    }

    /** The 64-byte shared key; a message that is not a curve point throws IllegalArgumentException. */
    fun processMessage(theirs: ByteArray): ByteArray {
        val key = checkNotNull(privateKey) { "generateMessage first" }
        require(theirs.size == 32) { "SPAKE2 message must be 32 bytes" }
        val q = requireNotNull(EdPoint.decode(theirs)) { "SPAKE2 message is not a curve point" }
        val shared = ((q + -((if (role == Role.ALICE) N else M) * passwordScalar)) * key).encode()
        val sha = MessageDigest.getInstance("SHA-512")
        fun put(b: ByteArray) {
            sha.update(ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(b.size.toLong()).array())
            sha.update(b)
        }
        if (role == Role.ALICE) {
            put(myName); put(theirName); put(myMessage); put(theirs)
        } else {
            put(theirName); put(myName); put(theirs); put(myMessage)
        }
        put(shared)
        put(passwordHash)
        return sha.digest()
    }

    private companion object {
        val M = generatorPoint("edwards25519 point generation seed (M)")
        val N = generatorPoint("edwards25519 point generation seed (N)")

        /** Hashes the seed with SHA-256 until the digest decodes as a point. */
        fun generatorPoint(seed: String): EdPoint {
            val sha = MessageDigest.getInstance("SHA-256")
            var v = sha.digest(seed.toByteArray(Charsets.US_ASCII))
            while (true) {
                EdPoint.decode(v)?.let { return it }
                v = sha.digest(v)
            }
        }
    }
}
