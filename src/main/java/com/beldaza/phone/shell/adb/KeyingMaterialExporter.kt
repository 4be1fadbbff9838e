/*
 * Exports TLS keying material (RFC 5705) from a connected socket; AndroidAdb supplies the
 * platform's, and both ends of one session must export the same bytes for a label.
 */
package com.beldaza.phone.shell.adb

import javax.net.ssl.SSLException
import javax.net.ssl.SSLSocket

fun interface KeyingMaterialExporter {
    @Throws(SSLException::class)
    fun export(socket: SSLSocket, label: String, length: Int): ByteArray
}
