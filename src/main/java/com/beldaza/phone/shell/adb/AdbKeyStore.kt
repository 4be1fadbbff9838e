/*
 * Defines the storage that AdbIdentitySource reads, writes and clears, holding at most one PKCS#8
 * key.
 */
package com.beldaza.phone.shell.adb

/**
 * Persists the private key of an [AdbIdentity] as PKCS#8.
 */
interface AdbKeyStore {
    /** The stored PKCS#8, or `null` if none is stored. */
    fun read(): ByteArray?

    fun write(pkcs8: ByteArray)

    fun clear()
}
