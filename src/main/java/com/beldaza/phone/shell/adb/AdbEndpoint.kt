package com.beldaza.phone.shell.adb

/** Host and port of an adb endpoint. */
data class AdbEndpoint(val host: String, val port: Int)
