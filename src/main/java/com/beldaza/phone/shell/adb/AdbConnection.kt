/*
 * Opens an adb connection to this device's own adb daemon and carries several logical streams over
 * it. The companion's open connects over TCP and sends CNXN. It then follows one of three paths,
 * chosen by the device's first reply: a direct CNXN, an STLS upgrade through AdbTls, or legacy
 * AUTH signing with an optional key offer. All three end in finish, which builds the connection.
 * After that, a daemon reader thread decodes every message and routes it by local id through the
 * shared streams map to an AdbStream's future, semaphore or queue, while callers write through
 * send under a lock on the output.
 */
package com.beldaza.phone.shell.adb

import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.DataInputStream
import java.io.IOException
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import javax.net.ssl.SSLException
import kotlin.concurrent.thread
import kotlin.math.min

/**
 * One authenticated adb connection. Owns a single reader thread that dispatches every incoming
 * message to its [AdbStream]; stream objects are only ever read by their owner so no per-stream
 * threads exist.
 *
 * [Companion.open] performs the CNXN handshake and switches to TLS when the device asks for it.
 * On the legacy plaintext path our public key is only offered to the device when `offerKey` is set.
 */
class AdbConnection private constructor(
    private val socket: Socket,
    private val input: DataInputStream,
    private val output: OutputStream,
    val banner: String,
    private val peerVersion: Int,
    private val peerMaxData: Int,
    private val timeoutMs: Int,
) : Closeable {

    /**
     * Set by close and never cleared; volatile so the reader loop and callers of open see it
     * across threads.
     */
    @Volatile private var closed = false
    /**
     * Streams are keyed by local id, which the device echoes back as arg1; entries are removed on
     * CLSE, on a failed open, on stream close and on connection close.
     */
    private val streams = ConcurrentHashMap<Int, AdbStream>()
    /**
     * Local ids start at 1 and only increase; each open takes the next one even if the open then
     * fails.
     */
    private val nextId = AtomicInteger(1)

    /**
     * Starts as soon as the constructor reaches this initializer, so the fields above must already
     * be set, as readLoop uses them; a daemon thread does not keep the process alive.
     */
    private val reader = thread(name = "beldaza-adb-reader", isDaemon = true) {
        readLoop()
    }

    val isClosed get() = closed

    fun exec(command: String): AdbStream = open("exec:$command")

    /**
     * Registers the stream before sending OPEN so the reader can match the device's OKAY or CLSE
     * to it, then blocks for up to timeoutMs; the future completes true on the first OKAY and
     * false on CLSE or connection close.
     */
    fun open(destination: String): AdbStream {
        if (closed) throw IOException("adb connection closed")
        val localId = nextId.getAndIncrement()
        val stream = AdbStream(localId)
        streams[localId] = stream
        // The destination is sent NUL-terminated; the remote id is 0 because the device has not
        // assigned one yet.
        send(AdbMessage(AdbMessage.OPEN, localId, 0, "$destination\u0000".toByteArray()))
        val opened = try {
            stream.opened.get(timeoutMs.toLong(), TimeUnit.MILLISECONDS)
        } catch (e: Exception) {
            // A timeout, interruption or failed wait drops the registration, so a late reply finds
            // no stream and is ignored.
            streams.remove(localId); throw IOException("open '$destination' timed out", e)
        }
        if (!opened) {
            streams.remove(localId)
            throw IOException("device refused '$destination'")
        }
        return stream
    }

    /**
     * Runs both from callers and from the reader's finally block; closing the socket makes the
     * reader's blocking read fail, and a second call finds the map already empty.
     */
    override fun close() {
        closed = true
        runCatching { socket.close() }
        // Each stream gets EOF, and any thread blocked in open or write is released.
        streams.values.forEach { it.remoteClosed() }
        streams.clear()
    }

    private fun send(msg: AdbMessage) {
        // Whole messages only under this lock so streams may write from any thread.
        synchronized(output) {
            // encode yields the whole frame, so bytes from two concurrent writers never
            // interleave.
            output.write(msg.encode())
            output.flush()
        }
    }

    private fun readLoop() {
        // Peers older than VERSION_SKIP_CHECKSUM still send a data checksum, so AdbMessage.read
        // verifies it.
        val verifyChecksum = peerVersion < AdbMessage.VERSION_SKIP_CHECKSUM
        try {
            while (!closed) {
                // Payloads are capped at the same MAX_PAYLOAD advertised in CNXN; a null read ends
                // the loop just as an error does.
                val msg = AdbMessage.read(input, AdbMessage.MAX_PAYLOAD, verifyChecksum) ?: break
                // arg1 carries our local id; an unknown id leaves stream null and the message is
                // dropped.
                val stream = streams[msg.arg1]
                when (msg.command) {
                    AdbMessage.OKAY -> if (stream != null) {
                        // remoteId 0 marks a stream still waiting for its open reply, so the first
                        // OKAY supplies the device's id in arg0 and every later OKAY acknowledges
                        // one WRTE.
                        if (stream.remoteId == 0) {
                            stream.remoteId = msg.arg0
                            stream.opened.complete(true)
                        } else {
                            stream.acks.release()
                        }
                    }
                    AdbMessage.WRTE -> if (stream != null) {
                        // The queue is unbounded, so the reader never blocks here; the OKAY sent
                        // right after lets the device send its next chunk.
                        stream.incoming.put(msg.data)
                        send(AdbMessage(AdbMessage.OKAY, stream.localId, stream.remoteId))
                    }
                    // Completing opened with false here is what makes a pending open throw "device
                    // refused".
                    AdbMessage.CLSE -> if (stream != null) {
                        streams.remove(stream.localId)
                        stream.opened.complete(false)
                        stream.remoteClosed()
                    }
                }
            }
        } catch (_: IOException) {
            // connection lost — fall through and tear everything down
        } finally {
            // Whatever ends the loop, whether a null read, an IOException or any other throwable,
            // still closes the whole connection.
            close()
        }
    }

    /**
     * Declared inner so it reaches its connection's send, streams, peerMaxData and timeoutMs.
     */
    inner class AdbStream(val localId: Int) : Closeable {
        @Volatile internal var remoteId = 0
        @Volatile private var localClosed = false
        @Volatile private var remoteGone = false
        internal val opened = CompletableFuture<Boolean>()
        /**
         * Gains one permit per OKAY after the open, plus one from remoteClosed; write takes one
         * per chunk.
         */
        internal val acks = Semaphore(0)
        internal val incoming = LinkedBlockingQueue<ByteArray>()

        /** Next chunk of device output, or null at end of stream. */
        fun read(): ByteArray? {
            val chunk = incoming.take()
            // EOF is compared by identity and put back, so every later read also returns null; EOF
            // is private to the companion, so any array from the device is returned as data.
            return if (chunk === EOF) { incoming.put(EOF); null } else chunk
        }

        fun readAll(): ByteArray {
            val buf = ByteArrayOutputStream()
            // Loops until read returns null, so it blocks until the device or the connection
            // closes the stream.
            while (true) buf.write(read() ?: break)
            return buf.toByteArray()
        }

        /**
         * Decodes with the platform default charset.
         */
        fun readText(): String = String(readAll())

        /** Write, honoring both the OKAY-per-message and the advertised max-data flow control. */
        fun write(data: ByteArray) {
            var offset = 0
            while (offset < data.size) {
                if (remoteGone || localClosed) throw IOException("stream closed")
                // For example, 10000 bytes with peerMaxData 4096 go out as 4096, 4096 and 1808,
                // each chunk waiting for its OKAY before the next.
                val len = min(peerMaxData, data.size - offset)
                send(AdbMessage(AdbMessage.WRTE, localId, remoteId, data.copyOfRange(offset, offset + len)))
                // Throws if no OKAY arrives within timeoutMs; the chunk may already have reached
                // the device.
                if (!acks.tryAcquire(timeoutMs.toLong(), TimeUnit.MILLISECONDS)) {
                    throw IOException("write not acknowledged")
                }
                // remoteClosed also releases a permit to wake this wait, so the flag is checked
                // again to tell that wake-up from a real OKAY.
                if (remoteGone) throw IOException("stream closed")
                offset += len
            }
        }

        /**
         * Can run more than once; each call adds another EOF and another permit, and read and
         * write handle the extras.
         */
        internal fun remoteClosed() {
            remoteGone = true
            opened.complete(false)
            acks.release() // unblock a write in progress
            incoming.put(EOF)
        }

        override fun close() {
            if (localClosed) return
            localClosed = true
            // CLSE is sent only while both the device side and the connection are open; a failed
            // send is ignored because the stream is closing anyway.
            if (!remoteGone && !closed) runCatching { send(AdbMessage(AdbMessage.CLSE, localId, remoteId)) }
            streams.remove(localId)
            remoteClosed()
        }
    }

    companion object {
        /**
         * Sentinel compared by reference in read; it is never sent or received.
         */
        private val EOF = ByteArray(0)
        private val HOST_BANNER = "host::\u0000".toByteArray(Charsets.US_ASCII)

        /**
         * Connect and authenticate.
         * @param offerKey on the plaintext path, offer our public key when the device does not accept our signature.
         * @param authWaitMs longer read timeout so the on-device allow-dialog can be answered.
         */
        fun open(
            host: String,
            port: Int,
            tls: AdbTls,
            timeoutMs: Int = 10_000,
            offerKey: Boolean = false,
            authWaitMs: Int = 60_000,
        ): AdbConnection {
            // Only an address that AdbHosts resolves to this device's own adb is accepted; null
            // refuses before any socket is created.
            val remote = AdbHosts.ownSocketAddress(host, port)
                ?: throw AdbConnectionException(
                    AdbConnectionException.Reason.NOT_LOCAL,
                    "refusing to connect to $host: adb is only reachable on this device",
                )
            val plain = Socket()
            try {
                plain.tcpNoDelay = true
                plain.connect(remote, timeoutMs)
                // The connect timeout also bounds each handshake read; finish clears it later.
                plain.soTimeout = timeoutMs
            } catch (e: IOException) {
                runCatching { plain.close() }
                throw AdbConnectionException(AdbConnectionException.Reason.CONNECT_FAILED, "cannot connect to $host:$port", e)
            }
            try {
                // Any failure, including an AdbConnectionException, closes the raw socket before
                // it is rethrown.
                return handshake(plain, remote, tls, timeoutMs, offerKey, authWaitMs)
            } catch (e: Throwable) {
                runCatching { plain.close() }
                throw e
            }
        }

        private fun handshake(
            plain: Socket,
            remote: InetSocketAddress,
            tls: AdbTls,
            timeoutMs: Int,
            offerKey: Boolean,
            authWaitMs: Int,
        ): AdbConnection {
            val out = plain.getOutputStream()
            // Advertises VERSION and a MAX_PAYLOAD maximum payload with the host banner; the
            // device's reply decides which path follows.
            out.write(AdbMessage(AdbMessage.CNXN, AdbMessage.VERSION, AdbMessage.MAX_PAYLOAD, HOST_BANNER).encode())
            out.flush()

            val first = AdbMessage.read(DataInputStream(plain.getInputStream()))
                ?: throw AdbConnectionException(AdbConnectionException.Reason.PROTOCOL, "device closed connection")

            return when (first.command) {
                AdbMessage.CNXN -> finish(plain, DataInputStream(plain.getInputStream()), out, first, timeoutMs)

                AdbMessage.STLS -> {
                    // STLS is acknowledged before the socket is wrapped; from then on all traffic
                    // uses the TLS streams.
                    out.write(AdbMessage(AdbMessage.STLS, AdbMessage.STLS_VERSION, 0).encode())
                    out.flush()
                    val ssl = try {
                        tls.wrap(plain, remote, true)
                    } catch (e: IOException) {
                        throw AdbConnectionException(AdbConnectionException.Reason.TLS_FAILED, "TLS handshake failed", e)
                    }
                    val tlsInput = DataInputStream(ssl.inputStream)
                    // An SSLException here is treated as the device rejecting our certificate, a
                    // timeout as a silent device, and any other IOException or a null read as the
                    // device hanging up.
                    val cnxn = try {
                        AdbMessage.read(tlsInput)
                    } catch (e: SSLException) {
                        throw AdbConnectionException(AdbConnectionException.Reason.UNAUTHORIZED, "TLS rejected certificate (not paired?)", e)
                    } catch (e: IOException) {
                        if (e is SocketTimeoutException)
                            throw AdbConnectionException(AdbConnectionException.Reason.PROTOCOL, "no CNXN from device", e)
                        null
                    } ?: throw AdbConnectionException(
                        AdbConnectionException.Reason.UNAUTHORIZED,
                        "device closed connection after TLS (not paired?)",
                    )
                    if (cnxn.command != AdbMessage.CNXN) {
                        throw AdbConnectionException(AdbConnectionException.Reason.PROTOCOL, "expected CNXN, got $cnxn")
                    }
                    finish(ssl, tlsInput, ssl.outputStream, cnxn, timeoutMs)
                }

                AdbMessage.AUTH -> legacyAuth(plain, out, first, tls.identity, timeoutMs, offerKey, authWaitMs)

                else -> throw AdbConnectionException(AdbConnectionException.Reason.PROTOCOL, "unexpected $first")
            }
        }

        private fun legacyAuth(
            plain: Socket,
            out: OutputStream,
            first: AdbMessage,
            identity: AdbIdentity,
            timeoutMs: Int,
            offerKey: Boolean,
            authWaitMs: Int,
        ): AdbConnection {
            // The first token is signed, a second token means the signature was refused, and CNXN
            // ends the loop successfully.
            val reader = DataInputStream(plain.getInputStream())
            var msg = first
            var signed = false
            while (true) {
                when {
                    msg.command == AdbMessage.CNXN -> return finish(plain, reader, out, msg, timeoutMs)
                    msg.command == AdbMessage.AUTH && msg.arg0 == AdbMessage.AUTH_TOKEN && !signed -> {
                        // Sign the device's challenge with our key.
                        out.write(AdbMessage(AdbMessage.AUTH, AdbMessage.AUTH_SIGNATURE, 0, LegacyAuth.sign(identity, msg.data)).encode())
                        out.flush()
                        signed = true
                    }
                    msg.command == AdbMessage.AUTH && msg.arg0 == AdbMessage.AUTH_TOKEN -> {
                        if (!offerKey)
                            throw AdbConnectionException(AdbConnectionException.Reason.UNAUTHORIZED, "key not authorized on adb tcp port")
                        // Offer our public key; the next read waits for the user to answer on the device.
                        val key = (identity.adbPublicKey + "\u0000").toByteArray(Charsets.US_ASCII)
                        out.write(AdbMessage(AdbMessage.AUTH, AdbMessage.AUTH_RSAPUBLICKEY, 0, key).encode())
                        out.flush()
                        // Raises the read timeout so the next read can wait for the user's answer
                        // on the device.
                        plain.soTimeout = authWaitMs
                    }
                    else -> throw AdbConnectionException(AdbConnectionException.Reason.PROTOCOL, "unexpected $msg during legacy auth")
                }
                // Any other read error, or a null read, is reported as the connection closing
                // during auth.
                msg = try {
                    AdbMessage.read(reader)
                } catch (e: SocketTimeoutException) {
                    throw AdbConnectionException(AdbConnectionException.Reason.UNAUTHORIZED, "auth timed out", e)
                } catch (_: IOException) {
                    null
                } ?: throw AdbConnectionException(
                    AdbConnectionException.Reason.UNAUTHORIZED, "connection closed during auth")
            }
        }

        private fun finish(
            socket: Socket,
            input: DataInputStream,
            out: OutputStream,
            cnxn: AdbMessage,
            timeoutMs: Int,
        ): AdbConnection {
            socket.soTimeout = 0 // the reader thread blocks indefinitely
            val banner = String(cnxn.data).trimEnd('\u0000')
            // A device maximum outside 1..MAX_PAYLOAD falls back to 4096; for example 0 or 2000000
            // gives 4096, while 262144 is kept.
            val peerMaxData = if (cnxn.arg1 in 1..AdbMessage.MAX_PAYLOAD) cnxn.arg1 else 4096
            // The CNXN's arg0 becomes the peer version that readLoop checks to verify checksums.
            return AdbConnection(socket, input, out, banner, cnxn.arg0, peerMaxData, timeoutMs)
        }
    }
}
