/*
 * Attaches a Reason to an IOException, so callers of AdbConnection.open can branch on why
 * connecting failed and still treat it as ordinary I/O failure.
 */
package com.beldaza.phone.shell.adb

import java.io.IOException

class AdbConnectionException(
    val reason: Reason,
    message: String,
    cause: Throwable? = null,
) : IOException(message, cause) {
    enum class Reason {
        /** Target is not this device's own adb — refused outright. */
        NOT_LOCAL,

        /** The TCP connection could not be established. */
        CONNECT_FAILED,

        /** Peer speaks the TLS variant but the TLS handshake failed. */
        TLS_FAILED,

        /** Device rejected our key / signature. */
        UNAUTHORIZED,

        /** Unexpected or missing message from the device. */
        PROTOCOL,
    }
}
