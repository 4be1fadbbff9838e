package com.beldaza.phone.setup

/** What was read from a wireless-debug pairing dialog: the code and port, if found, and
 *  whether the screen looked like the pairing-code dialog at all. */
data class PairingDialogReading(
    val code: String?,
    val port: Int?,
    val looksLikePairingDialog: Boolean,
)
