package com.beldaza.phone.shell.adb

/** What the device sends back during pairing. */
class AdbPeerInfo(
    /** The type byte of the peer info. */
    val type: Int,
    /** The NUL-terminated payload that follows the type byte. */
    val data: String,
)
