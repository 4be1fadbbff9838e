/*
 * Pairs with the local adb daemon. pair checks that the target is on this device, opens a TLS
 * socket through AdbTls, and hands it to exchange inside socket.use. exchange mixes the code with
 * TLS keying material into PairingAuth and swaps SPAKE2 messages. It then sends our encrypted
 * public key and decrypts the device's reply. writePacket and readPacket frame every message with
 * a six-byte header and turn bad framing into PROTOCOL errors, so each failure leaves as an
 * AdbPairingException whose Reason names the step that broke.
 */
package com.beldaza.phone.shell.adb

import java.io.DataInputStream
import java.io.EOFException
import java.io.IOException
import java.io.OutputStream
import java.nio.ByteBuffer
import javax.crypto.AEADBadTagException
import javax.net.ssl.SSLException
import javax.net.ssl.SSLSocket

/**
 * `adb pair <host:port> <code>` without the adb binary: the SPAKE2 exchange and the encrypted
 * peer-info swap that follows it.
 *
 * The code itself is PAKE input, never sent in the clear; a wrong code surfaces as the device
 * closing the connection rather than as a readable error.
 */
class AdbPairing(
    private val tls: AdbTls,
) {
    fun pair(
        host: String,
        port: Int,
        code: String,
        timeoutMs: Int = 15_000,
    ): AdbPeerInfo {
        // Refuse to pair with anything but this device.
        val target =
            AdbHosts.ownSocketAddress(host, port)
                ?: throw AdbPairingException(
                    AdbPairingException.Reason.NOT_LOCAL,
                    "refusing to pair with $host: adb is only reachable on this device",
                )

        val socket =
            try {
                tls.connect(target, timeoutMs)
            } catch (e: SSLException) {
                // SSLException is a subclass of IOException, so this catch has to come first;
                // otherwise handshake failures would be reported as CONNECT_FAILED.
                throw AdbPairingException(AdbPairingException.Reason.TLS_FAILED, "TLS handshake failed", e)
            } catch (e: IOException) {
                throw AdbPairingException(AdbPairingException.Reason.CONNECT_FAILED, "cannot connect to $host:$port", e)
            }
        // use closes the TLS socket, and through auto-close the TCP socket, whether exchange
        // returns or throws.
        socket.use { return exchange(it, code) }
    }

    private fun exchange(
        socket: SSLSocket,
        code: String,
    ): AdbPeerInfo {
        // Both ends of one TLS session export identical bytes for this label. Appended to the
        // code's UTF-8 bytes, they form the SPAKE2 password, which matches only for the same code
        // and the same session.
        val keyingMaterial = tls.exportKeyingMaterial(socket, EXPORT_LABEL, EXPORT_LENGTH)
        val auth = PairingAuth.client(code.toByteArray() + keyingMaterial)
        val input = DataInputStream(socket.inputStream)
        val output = socket.outputStream

        writePacket(output, TYPE_SPAKE2, auth.message)

        val peerSpake = readPacket(input, TYPE_SPAKE2) ?: throw protocol("connection closed before key exchange")
        try {
            // Derives the shared key from the peer's message before anything is encrypted; a
            // malformed message becomes PROTOCOL.
            auth.initCipher(peerSpake)
        } catch (e: IllegalArgumentException) {
            throw protocol("bad key exchange message: ${e.message}")
        }

        // Peer info: a type byte, then our NUL-terminated key, padded out to PEER_INFO_SIZE.
        val plain = ByteArray(PEER_INFO_SIZE)
        plain[0] = PEER_RSA_PUB_KEY
        val key = tls.identity.adbPublicKey.toByteArray()
        // Keeps at least one zero byte after the key: a 700-byte key fills indices 1..700, and
        // index 701 stays 0 as the terminator.
        check(key.size < PEER_INFO_SIZE - 1)
        key.copyInto(plain, destinationOffset = 1)
        writePacket(output, TYPE_PEER_INFO, auth.encrypt(plain))

        // Framing errors are passed on; any other I/O failure counts as the device dropping the
        // connection.
        val peerInfo =
            try {
                readPacket(input, TYPE_PEER_INFO)
            } catch (e: IOException) {
                // AdbPairingException is itself an IOException, so without this check framing
                // errors would be misreported as WRONG_CODE; read timeouts, by contrast, do end up
                // as WRONG_CODE.
                if (e is AdbPairingException) throw e
                null
            } ?: throw AdbPairingException(
                AdbPairingException.Reason.WRONG_CODE,
                "device closed the connection (wrong pairing code?)",
            )

        // A tag mismatch means the two sides derived different keys, usually from a wrong code.
        val info =
            try {
                auth.decrypt(peerInfo)
            } catch (e: AEADBadTagException) {
                throw AdbPairingException(
                    AdbPairingException.Reason.WRONG_CODE,
                    "cannot decrypt device info (wrong pairing code?)",
                    e,
                )
            }
        if (info.size != PEER_INFO_SIZE) throw protocol("peer info has ${info.size} bytes")

        var end = 1
        // Finds the first NUL after the type byte. If info[4] is the first zero, end is 4 and data
        // is bytes 1..3; with no zero at all, data runs to the last byte.
        while (end < info.size && info[end] != 0.toByte()) end++
        return AdbPeerInfo(
            type = info[0].toInt() and 0xff,
            data = String(info, offset = 1, length = end - 1),
        )
    }

    private fun protocol(msg: String) =
        AdbPairingException(AdbPairingException.Reason.PROTOCOL, msg)

    companion object {
        /** Label of the TLS keying material export that feeds the SPAKE2 password. */
        const val EXPORT_LABEL = "adb-label\u0000"

        const val EXPORT_LENGTH = 64

        const val VERSION: Byte = 1
        const val TYPE_SPAKE2: Byte = 0
        const val TYPE_PEER_INFO: Byte = 1
        const val MAX_PAYLOAD = 1 shl 14

        /** Fixed size of the peer-info plaintext. */
        const val PEER_INFO_SIZE = 8 * 1024
        const val PEER_RSA_PUB_KEY: Byte = 0

        // Frames one packet: for type 1 and a 100-byte payload the header is 01 01 00 00 00 64,
        // sent with the payload in a single write and flushed.
        fun writePacket(
            out: OutputStream,
            type: Byte,
            payload: ByteArray,
        ) {
            // Header, big-endian: version, type, payload size.
            val header = ByteBuffer.allocate(6).put(VERSION).put(type).putInt(payload.size).array()
            out.write(header + payload)
            out.flush()
        }

        /** Returns null when the peer drops the connection before a header arrives. */
        fun readPacket(
            input: DataInputStream,
            expectedType: Byte,
        ): ByteArray? {
            val header = ByteArray(6)
            try {
                // readFully throws EOFException if fewer than six bytes arrive, so a header cut
                // short also returns null; an EOF later, inside the payload, propagates instead.
                input.readFully(header)
            } catch (_: EOFException) {
                return null
            }
            val buf = ByteBuffer.wrap(header)
            val version = buf.get()
            val type = buf.get()
            val size = buf.int

            if (version != VERSION) {
                throw AdbPairingException(
                    AdbPairingException.Reason.PROTOCOL,
                    "unsupported pairing version $version",
                )
            }
            if (type != expectedType) {
                throw AdbPairingException(AdbPairingException.Reason.PROTOCOL, "unexpected packet type $type")
            }
            // size is signed, so lengths above Int.MAX_VALUE arrive negative and fail here, as do
            // empty payloads and anything over 16384 bytes.
            if (size <= 0 || size > MAX_PAYLOAD) {
                throw AdbPairingException(AdbPairingException.Reason.PROTOCOL, "bad payload size $size")
            }
            return ByteArray(size).also(input::readFully)
        }
    }
}
