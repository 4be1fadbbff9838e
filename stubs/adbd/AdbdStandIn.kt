/*
 * Stand-in for a device's adbd with wireless debugging on (a phone's daemon can't run here): on
 * loopback it serves the pairing exchange (TLS, SPAKE2 with its pairing code, peer-info swap) and
 * the TLS connect port (CNXN, STLS, TLS with paired keys only, then exec: streams run with sh),
 * recording every exec: command. finder answers mDNS lookups with its two ports. TLS is
 * Conscrypt's on both ends, which exports keying material on the JVM as a device's does.
 */
package stubs.adbd

import com.beldaza.phone.shell.adb.AdbIdentity
import com.beldaza.phone.shell.adb.AdbMessage
import com.beldaza.phone.shell.adb.AdbPairing
import com.beldaza.phone.shell.adb.AdbServiceFinder
import com.beldaza.phone.shell.adb.AdbServiceTypes
import com.beldaza.phone.shell.adb.AdbTls
import com.beldaza.phone.shell.adb.EdPoint
import com.beldaza.phone.shell.adb.KeyingMaterialExporter
import com.beldaza.phone.shell.adb.PairingAuth
import java.io.Closeable
import java.io.DataInputStream
import java.io.OutputStream
import java.math.BigInteger
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.interfaces.RSAPublicKey
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread
import org.conscrypt.Conscrypt

class AdbdStandIn(private val pairingCode: String) : Closeable {
    /** Exec commands received, in order. */
    val commands: MutableList<String> = CopyOnWriteArrayList()
    private val authorized: MutableList<BigInteger> = CopyOnWriteArrayList()
    private val identity = AdbIdentity.generate("adbd")
    private val deviceTls = tls(identity)
    private val pairingServer = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
    private val connectServer = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
    val pairingPort get() = pairingServer.localPort
    val connectPort get() = connectServer.localPort

    /** What mDNS would report on this device. */
    val finder = AdbServiceFinder { type, _ ->
        when (type) {
            AdbServiceTypes.PAIRING -> listOf(pairingPort)
            AdbServiceTypes.CONNECT -> listOf(connectPort)
            else -> emptyList()
        }
    }

    init {
        serve(pairingServer, ::pairSession)
        serve(connectServer, ::connectSession)
    }

    private fun serve(server: ServerSocket, session: (Socket) -> Unit) = thread(isDaemon = true) {
        while (!server.isClosed) {
            val socket = runCatching { server.accept() }.getOrNull() ?: break
            thread(isDaemon = true) { socket.use { runCatching { session(it) } } }
        }
    }

    private fun pairSession(plain: Socket) {
        val ssl = deviceTls.wrap(plain, plain.remoteSocketAddress as InetSocketAddress, client = false)
        val km = EXPORTER.export(ssl, AdbPairing.EXPORT_LABEL, AdbPairing.EXPORT_LENGTH)
        val auth = PairingAuth.server(pairingCode.toByteArray() + km)
        val input = DataInputStream(ssl.inputStream)
        val theirs = AdbPairing.readPacket(input, AdbPairing.TYPE_SPAKE2) ?: return
        AdbPairing.writePacket(ssl.outputStream, AdbPairing.TYPE_SPAKE2, auth.message)
        auth.initCipher(theirs)
        // A different code gives a different key: the tag check fails and the device hangs up.
        val info = auth.decrypt(AdbPairing.readPacket(input, AdbPairing.TYPE_PEER_INFO) ?: return)
        val line = String(info, 1, (1 until info.size).first { info[it] == 0.toByte() } - 1)
        val key = Base64.getDecoder().decode(line.substringBefore(' '))
        authorized += EdPoint.fromLe(key.copyOfRange(8, 8 + 256))
        val mine = ByteArray(AdbPairing.PEER_INFO_SIZE)
        mine[0] = 2 // ADB_DEVICE_GUID
        "adb-standin".toByteArray().copyInto(mine, 1)
        AdbPairing.writePacket(ssl.outputStream, AdbPairing.TYPE_PEER_INFO, auth.encrypt(mine))
    }

    private fun connectSession(plain: Socket) {
        val raw = DataInputStream(plain.inputStream)
        if (AdbMessage.read(raw)?.command != AdbMessage.CNXN) return
        plain.outputStream.write(AdbMessage(AdbMessage.STLS, AdbMessage.STLS_VERSION, 0).encode())
        if (AdbMessage.read(raw)?.command != AdbMessage.STLS) return
        val ssl = deviceTls.wrap(plain, plain.remoteSocketAddress as InetSocketAddress, client = false)
        val peer = (ssl.session.peerCertificates[0].publicKey as RSAPublicKey).modulus
        if (peer !in authorized) return
        val input = DataInputStream(ssl.inputStream)
        val out = ssl.outputStream
        out.send(AdbMessage(AdbMessage.CNXN, AdbMessage.VERSION, AdbMessage.MAX_PAYLOAD, "device::ro.product.name=standin;\u0000".toByteArray()))
        var nextId = 1
        while (true) {
            val msg = AdbMessage.read(input) ?: return
            when (msg.command) {
                AdbMessage.OPEN -> {
                    val destination = String(msg.data).trimEnd('\u0000')
                    if (!destination.startsWith("exec:")) {
                        out.send(AdbMessage(AdbMessage.CLSE, 0, msg.arg0))
                        continue
                    }
                    val id = nextId++
                    val command = destination.removePrefix("exec:")
                    commands += command
                    out.send(AdbMessage(AdbMessage.OKAY, id, msg.arg0))
                    val process = ProcessBuilder("sh", "-c", command).redirectErrorStream(true).start()
                    val output = process.inputStream.readBytes()
                    process.waitFor()
                    if (output.isNotEmpty()) {
                        out.send(AdbMessage(AdbMessage.WRTE, id, msg.arg0, output))
                        // The client acknowledges each write before the next.
                        while (AdbMessage.read(input)?.command.let { it != AdbMessage.OKAY && it != null }) Unit
                    }
                    out.send(AdbMessage(AdbMessage.CLSE, id, msg.arg0))
                }
                AdbMessage.WRTE -> out.send(AdbMessage(AdbMessage.OKAY, msg.arg1, msg.arg0))
            }
        }
    }

    private fun OutputStream.send(msg: AdbMessage) {
        write(msg.encode())
        flush()
    }

    override fun close() {
        pairingServer.close()
        connectServer.close()
    }

    companion object {
        private val PROVIDER = Conscrypt.newProvider()
        private val EXPORTER = KeyingMaterialExporter { socket, label, length ->
            Conscrypt.exportKeyingMaterial(socket, label, null, length)
        }

        /** TLS for either end: Conscrypt, with its keying-material export. */
        fun tls(identity: AdbIdentity) = AdbTls(identity, EXPORTER, PROVIDER)
    }
}
