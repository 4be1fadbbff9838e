package com.beldaza.phone.shell.adb

/**
 * Holds a scan's discovered endpoints together with two integer tallies named open and adb.
 */
data class ScanResult(
    val endpoints: List<AdbEndpoint>,
    val open: Int,
    val adb: Int,
)
