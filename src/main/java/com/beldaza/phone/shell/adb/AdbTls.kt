/*
 * Builds TLS 1.3 sockets for adb from one fixed identity, trusting whatever certificate the peer
 * shows. connect dials TCP with a timeout and hands the socket to wrap, which layers TLS over it,
 * sets the side and finishes the handshake before returning. With client = false, wrap serves the
 * server side and demands a client certificate. Every socket shares one lazily built SSLContext
 * made from FixedKeyManager and TrustAll, and exportKeyingMaterial passes straight to the supplied
 * exporter after the handshake.
 */
package com.beldaza.phone.shell.adb

import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import java.security.Principal
import java.security.PrivateKey
import java.security.Provider
import java.security.cert.X509Certificate
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLEngine
import javax.net.ssl.SSLException
import javax.net.ssl.SSLSocket
import javax.net.ssl.X509ExtendedKeyManager
import javax.net.ssl.X509ExtendedTrustManager

/**
 * The TLS 1.3 endpoint for adb: presents [identity]'s certificate and accepts any peer
 * certificate. There is no CA and no hostname check.
 */
class AdbTls(
    val identity: AdbIdentity,
    private val exporter: KeyingMaterialExporter,
    /** Null selects the default provider. */
    private val provider: Provider? = null,
) {
    /** Built once, on first use. */
    val context: SSLContext by lazy {
        // A null provider falls back to the default TLS implementation; the null SecureRandom in
        // init also selects the default.
        val instance = provider?.let { SSLContext.getInstance("TLS", it) } ?: SSLContext.getInstance("TLS")
        instance.init(arrayOf(FixedKeyManager(identity.keyPair.private, identity.certificate)), arrayOf(TrustAll), null)
        instance
    }

    @Throws(IOException::class)
    fun connect(
        target: InetSocketAddress,
        timeoutMs: Int,
    ): SSLSocket {
        val plain = Socket()
        try {
            // Disable Nagle: the exchange is small writes that each wait on the peer.
            plain.tcpNoDelay = true
            plain.connect(target, timeoutMs)
            // Set after connecting, so the same timeout then bounds every handshake and read; an
            // expired read throws SocketTimeoutException.
            plain.soTimeout = timeoutMs
        } catch (e: Exception) {
            // Closes the unwrapped socket on any failure here, since nothing else owns it yet.
            plain.close()
            throw e
        }
        return wrap(plain, target, client = true)
    }

    /**
     * [plain] is wrapped with auto-close, so closing the returned socket closes it too.
     *
     * Only TLS 1.3 is enabled.
     */
    @Throws(IOException::class)
    fun wrap(
        plain: Socket,
        target: InetSocketAddress,
        client: Boolean,
    ): SSLSocket {
        // The numeric address is passed as the host, and an unresolved address fails here with
        // IllegalArgumentException rather than an IOException.
        val host = requireNotNull(target.address?.hostAddress) { "ADB address must be resolved" }
        val socket =
            context.socketFactory
                .createSocket(plain, host, target.port, true) as SSLSocket
        try {
            socket.enabledProtocols = arrayOf("TLSv1.3")
            socket.useClientMode = client
            // As server, require the client's certificate.
            if (!client) socket.needClientAuth = true
            // Runs the handshake now, so a TLS failure surfaces from wrap; the catch below closes
            // the socket, and with it plain.
            socket.startHandshake()
            return socket
        } catch (e: Exception) {
            socket.close()
            throw e
        }
    }

    @Throws(SSLException::class)
    fun exportKeyingMaterial(
        socket: SSLSocket,
        label: String,
        length: Int,
    ) = exporter.export(socket, label, length)

    private companion object {
        /** The one alias [FixedKeyManager] reports. */
        const val ALIAS = "adb"
    }

    /** Presents one fixed key and certificate for every request, client or server side. */
    private class FixedKeyManager(
        private val key: PrivateKey,
        private val cert: X509Certificate,
    ) : X509ExtendedKeyManager() {
        /**
         * Every chooser returns ALIAS regardless of key type, issuers, socket or engine, so the
         * same certificate is offered on both sides.
         */
        override fun chooseEngineServerAlias(
            keyType: String?,
            issuers: Array<Principal>?,
            engine: SSLEngine?,
        ) = ALIAS

        override fun chooseEngineClientAlias(
            keyType: Array<String>?,
            issuers: Array<Principal>?,
            engine: SSLEngine?,
        ) = ALIAS

        override fun chooseServerAlias(
            keyType: String?,
            issuers: Array<Principal>?,
            socket: Socket?,
        ) = ALIAS

        override fun chooseClientAlias(
            keyType: Array<String>?,
            issuers: Array<Principal>?,
            socket: Socket?,
        ) = ALIAS

        override fun getServerAliases(
            keyType: String?,
            issuers: Array<Principal>?,
        ) = arrayOf(ALIAS)

        override fun getClientAliases(
            keyType: String?,
            issuers: Array<Principal>?,
        ) = arrayOf(ALIAS)

        /**
         * The chain is the single certificate with no intermediates, and the alias argument is
         * ignored.
         */
        override fun getCertificateChain(alias: String?) = arrayOf(cert)

        override fun getPrivateKey(alias: String?) = key
    }

    /** Accepts any peer certificate; there is no CA to check it against. */
    private object TrustAll : X509ExtendedTrustManager() {
        /**
         * Each check returns without throwing, which is how every certificate chain gets accepted.
         */
        override fun checkServerTrusted(
            chain: Array<out X509Certificate>?,
            authType: String?,
        ) = Unit

        override fun checkServerTrusted(
            chain: Array<out X509Certificate>?,
            authType: String?,
            socket: Socket?,
        ) = Unit

        override fun checkServerTrusted(
            chain: Array<out X509Certificate>?,
            authType: String?,
            engine: SSLEngine?,
        ) = Unit

        override fun checkClientTrusted(
            chain: Array<out X509Certificate>?,
            authType: String?,
        ) = Unit

        override fun checkClientTrusted(
            chain: Array<out X509Certificate>?,
            authType: String?,
            socket: Socket?,
        ) = Unit

        override fun checkClientTrusted(
            chain: Array<out X509Certificate>?,
            authType: String?,
            engine: SSLEngine?,
        ) = Unit

        /**
         * The empty list names no issuer to the peer.
         */
        override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()
    }
}
