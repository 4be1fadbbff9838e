/*
 * Names the two mDNS service types used to find adb's pairing and connect ports.
 */
package com.beldaza.phone.shell.adb

/** The mDNS service types adb advertises. */
object AdbServiceTypes {
    const val PAIRING = "_adb-tls-pairing._tcp"

    const val CONNECT = "_adb-tls-connect._tcp"
}
