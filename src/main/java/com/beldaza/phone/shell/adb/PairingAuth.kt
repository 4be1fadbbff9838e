/*
 * Wraps a SPAKE2 exchange for one side of pairing. Construction produces this side's message, and
 * initCipher consumes the peer's message to build a PairingCipher. Encrypt and decrypt work only
 * after that, so calls must follow this order and initCipher may run once per instance.
 */
package com.beldaza.phone.shell.adb

import java.security.SecureRandom

/**
 * One side of the ADB pairing handshake (client = Alice, server = Bob).
 *
 * SPAKE2 over the password, with the ADB client/server name strings as the identities, then a
 * [PairingCipher] keyed from the shared SPAKE2 result.
 */
internal class PairingAuth private constructor(
    role: Spake2.Role,
    password: ByteArray,
    seed: ByteArray?,
) {
    /**
     * Each role passes its own name first, so Alice and Bob hold the same two identities in
     * mirrored order.
     */
    private val spake: Spake2 =
        if (role == Spake2.Role.ALICE) Spake2(role, CLIENT_NAME, SERVER_NAME)
        else Spake2(role, SERVER_NAME, CLIENT_NAME)

    /** This side's SPAKE2 message (sent/received as the ADB PairMessage payload). */
    val message: ByteArray = seed?.let { spake.generateMessage(password, it) }
        ?: spake.generateMessage(password, SecureRandom())

    private var cipher: PairingCipher? = null

    fun initCipher(theirMessage: ByteArray) {
        // A second call throws IllegalStateException rather than replacing the cipher and
        // restarting its counters at zero.
        check(cipher == null)
        cipher = PairingCipher(spake.processMessage(theirMessage))
    }

    /**
     * Throws IllegalStateException until initCipher has run.
     */
    fun encrypt(data: ByteArray): ByteArray = checkNotNull(cipher).encrypt(data)

    fun decrypt(data: ByteArray): ByteArray = checkNotNull(cipher).decrypt(data)

    companion object {
        val CLIENT_NAME = "adb pair client\u0000".toByteArray(Charsets.US_ASCII)
        val SERVER_NAME = "adb pair server\u0000".toByteArray(Charsets.US_ASCII)

        fun client(password: ByteArray): PairingAuth =
            PairingAuth(Spake2.Role.ALICE, password, null)

        fun server(password: ByteArray): PairingAuth =
            PairingAuth(Spake2.Role.BOB, password, null)

        /** Deterministic-seed variants. */
        internal fun client(password: ByteArray, seed: ByteArray): PairingAuth =
            PairingAuth(Spake2.Role.ALICE, password, seed)

        internal fun server(password: ByteArray, seed: ByteArray): PairingAuth =
            PairingAuth(Spake2.Role.BOB, password, seed)
    }
}
