/*
 * Tags a pairing failure with a Reason that callers can branch on. Because it extends IOException,
 * AdbPairing has to single it out when catching I/O errors so that framing failures keep their
 * PROTOCOL reason.
 */
package com.beldaza.phone.shell.adb

import java.io.IOException

/** Pairing with the device failed. */
class AdbPairingException(
    val reason: Reason,
    message: String,
    cause: Throwable? = null,
) : IOException(message, cause) {
    enum class Reason {
        /** The endpoint is not on this device, so no code is ever sent to it. */
        NOT_LOCAL,

        /** The endpoint could not be dialled at all. */
        CONNECT_FAILED,

        /** The TLS handshake failed. */
        TLS_FAILED,

        /** The device dropped the connection or its reply would not decrypt; both usually mean
         *  a wrong code. */
        WRONG_CODE,

        /** The device broke the pairing protocol mid-exchange. */
        PROTOCOL,
    }
}
