/*
 * Runs caller-supplied port lookups one at a time under a mutex. Each lookup first gives the
 * previous lookup's deferred up to 200 ms to finish, then hands a fresh deferred to the new lookup
 * and returns its port, or null after 1.5 s.
 */
package com.beldaza.phone.shell.adb

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Serializes port resolution so only one resolve runs at a time, each given [RESOLVE_MS] to
 * report a port.
 *
 * [CALLBACK_GRACE_MS] lets an abandoned resolve's callback drain before the next request.
 */
internal class NsdPortResolver {

    private val lock = Mutex()
    /** Deferred handed to the most recent resolve; the next resolve waits briefly on it. */
    private var pending: CompletableDeferred<Int?>? = null

    suspend fun resolve(
        resolvePort: suspend (CompletableDeferred<Int?>) -> Int?,
    ): Int? = lock.withLock {
        // If the old deferred never completes, the timeout yields null and the new resolve
        // proceeds regardless.
        withTimeoutOrNull(CALLBACK_GRACE_MS) { pending?.join() }
        val deferred = CompletableDeferred<Int?>()
        pending = deferred
        withTimeoutOrNull(RESOLVE_MS) {
            resolvePort(deferred)
        }
    }

    private companion object {
        const val RESOLVE_MS = 1_500L
        const val CALLBACK_GRACE_MS = 200L
    }
}
