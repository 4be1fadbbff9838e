package com.beldaza.phone.shell.adb

/**
 * Holds a scan's discovered endpoints together with how many ports were open and how many of
 * those answered as ADB.
 */
data class ScanResult(
    val endpoints: List<AdbEndpoint>,
    val openPortCount: Int,
    val adbPortCount: Int,
)
