/*
 * Hands out one AdbIdentity per instance, taking it from the in-memory cache, else rebuilding it
 * from the key store, else generating one and writing its PKCS#8 to the store. Every public method
 * is synchronized on the instance, so a second caller waits and then gets the identity the first
 * one cached.
 */
package com.beldaza.phone.shell.adb

/**
 * Supplies the identity to authenticate with, loading it from [store] or generating and storing a
 * new one, and caching it once obtained.
 */
class AdbIdentitySource(
    private val store: AdbKeyStore,
    private val name: () -> String,
    // Receives the exceptions that forPairing recovers from.
    private val log: (String, Throwable) -> Unit = { _, _ -> },
) {
    private var cached: AdbIdentity? = null

    @Synchronized
    fun forConnect(): AdbIdentity = cached ?: load()

    /**
     * Like [forConnect], but replaces a stored key that cannot be read with a freshly generated one.
     */
    @Synchronized
    fun forPairing(): AdbIdentity = cached ?: try {
        load()
    } catch (e: AdbKeyUnreadableException) {
        // Only an unreadable stored key is replaced; any other exception from load propagates to
        // the caller.
        log("replacing unreadable adb key for a new pairing", e)
        store.clear()
        create()
    }

    /** Drop the cached identity so the next attempt re-reads the store — and clear the stored key. */
    @Synchronized
    fun forget() {
        cached = null
        store.clear()
    }

    // A missing stored key is replaced by a freshly generated one.
    private fun load(): AdbIdentity =
        store.read()?.let { AdbIdentity.fromPkcs8(it, name()).also { id -> cached = id } } ?: create()

    // The key is written before it is cached, so a failing write leaves nothing cached and the
    // next call tries again.
    private fun create(): AdbIdentity = AdbIdentity.generate(name()).also { identity ->
        store.write(identity.keyPair.private.encoded)
        cached = identity
    }
}
