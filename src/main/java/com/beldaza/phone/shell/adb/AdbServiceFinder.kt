/*
 * Single-method interface, so any suspending lambda can supply the mDNS port lookup.
 */
package com.beldaza.phone.shell.adb

/** Which ports adb is advertising over mDNS for a given service type. */
fun interface AdbServiceFinder {
    suspend fun findPorts(
        serviceType: String,
        timeoutMs: Long,
    ): List<Int>
}
