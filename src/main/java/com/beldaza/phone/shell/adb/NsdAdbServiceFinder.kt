/*
 * Finds the ports of ADB services advertised over mDNS that are running on this device itself.
 * NsdManager discovery callbacks push each found service into a channel, and one coroutine drains
 * it, resolving services strictly one after another. Only ports whose resolved host is loopback or
 * an address of a local network interface are kept. The scan ends on the overall timeout, on
 * discovery failure, or after SETTLE_MS with no further arrivals once a port is known. Discovery
 * that was successfully started is stopped on every exit path.
 */
package com.beldaza.phone.shell.adb

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Build
import java.net.InetAddress
import java.net.NetworkInterface
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel

/**
 * NsdManager-backed ADB mDNS finder.
 *
 * If NsdManager is absent or discoverServices() throws, the coroutine returns an
 * empty list.
 *
 * Resolution timing: services are resolved one at a time on the scanning
 * coroutine. Once the first port is resolved, the scan keeps collecting only
 * for a short settle window, so sibling services announced in the same burst
 * are still picked up.
 */
class NsdAdbServiceFinder(context: Context) : AdbServiceFinder {

    private companion object {
        /**
         * Grace window, counted from the first resolved port, after which a scan
         * stops waiting for further services.
         */
        const val SETTLE_MS = 400L
    }

    /**
     * Looked up once from the application context at construction, so every scan shares this
     * manager.
     */
    private val nsd: NsdManager? =
        context.applicationContext.getSystemService(NsdManager::class.java)

    /**
     * Shared by all resolutions: the block given to its resolve receives a deferred, which the
     * resolve listener completes with the port or null.
     */
    private val resolver = NsdPortResolver()

    override suspend fun findPorts(serviceType: String, timeoutMs: Long): List<Int> {
        val manager = nsd ?: return emptyList()

        // Channel receives discovered NsdServiceInfo objects from callbacks (which
        // fire on NsdManager's internal thread).  Unlimited capacity so trySend never
        // drops.
        // Channel.close() after failure wakes any waiting receiveCatching() immediately.
        val services = Channel<NsdServiceInfo>(Channel.UNLIMITED)

        // ── Discovery listener ────────────────────────────────────────────────

        val listener = object : NsdManager.DiscoveryListener {
            override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) { services.close() }
            override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) {}
            override fun onDiscoveryStarted(serviceType: String) {}
            override fun onDiscoveryStopped(serviceType: String) {}
            // Lost services are not withdrawn, so a service already queued is still resolved.
            override fun onServiceLost(info: NsdServiceInfo) {}
            override fun onServiceFound(info: NsdServiceInfo) {
                services.trySend(info)
            }
        }

        // ── discoverServices() may throw synchronously → empty list ──────────

        try {
            manager.discoverServices(serviceType, NsdManager.PROTOCOL_DNS_SD, listener)
        } catch (e: Throwable) {
            return emptyList()
        }

        // ── Scan: one whole-scan timeout bounds everything (discovery arms the
        //    channel; resolution drains it). On expiry, whatever was resolved
        //    so far is kept in the set. ──────────────────────────────────────

        val ports = LinkedHashSet<Int>()
        try {
            withTimeoutOrNull(timeoutMs) {
                // Settle deadline: unbounded until the first port is resolved,
                // then SETTLE_MS after it.
                var deadline = Long.MAX_VALUE
                while (System.currentTimeMillis() < deadline) {
                    // Before any port is resolved, the deadline is Long.MAX_VALUE and each wait is
                    // capped at timeoutMs. With the first port at t=1000 ms, the deadline becomes
                    // 1400, so a wait starting at t=1250 gets 150 ms. The floor of 1 ms covers the
                    // clock passing the deadline between the loop check and this line.
                    val remaining = (deadline - System.currentTimeMillis())
                        .coerceAtMost(timeoutMs)
                        .coerceAtLeast(1L)
                    // No further service within this window → scan complete.
                    // Null means the channel was closed on discovery failure too.
                    val service = withTimeoutOrNull(remaining) {
                        services.receiveCatching().getOrNull()
                    } ?: break

                    // Services are resolved one after another on this coroutine.
                    resolve(manager, service)?.let {
                        ports.add(it)
                        // Anchor the deadline to the first resolved port;
                        // silence after the settle window ends the scan.
                        if (deadline == Long.MAX_VALUE) {
                            // Only the first resolved port sets the deadline; later ports do not
                            // extend it.
                            deadline = System.currentTimeMillis() + SETTLE_MS
                        }
                    }
                }
            }
        } finally {
            // Release the listener whether or not withTimeoutOrNull expired or
            // was cancelled; failures while stopping are ignored.
            runCatching { manager.stopServiceDiscovery(listener) }
        }

        // Ports keep the order of their first resolution, and a port reported by several services
        // appears once.
        return ports.toList()
    }

    /**
     * Resolves [info] to a numeric port, or `null` on failure/cancellation or
     * when the resolved host is not a local address.
     *
     * If the scope ends before the resolution completed, the pending resolution
     * is stopped on API 34+; if stopping fails, the result is completed with
     * `null`.
     */
    private suspend fun resolve(manager: NsdManager, info: NsdServiceInfo): Int? =
        resolver.resolve { deferred ->
            val listener = object : NsdManager.ResolveListener {
                override fun onResolveFailed(info: NsdServiceInfo, errorCode: Int) {
                    deferred.complete(null)
                }
                override fun onServiceResolved(info: NsdServiceInfo) {
                    // A service announced by another host resolves to a non-local address and
                    // yields null, just as a failure does.
                    deferred.complete(info.port.takeIf { isLocal(info.host) })
                }
                override fun onResolutionStopped(info: NsdServiceInfo) {
                    deferred.complete(null)
                }
                override fun onStopResolutionFailed(info: NsdServiceInfo, errorCode: Int) {
                    deferred.complete(null)
                }
            }
            manager.resolveService(info, listener)
            try {
                deferred.await()
            } finally {
                // Runs when await is cancelled by a scope timeout. The isCompleted check skips
                // stopping a resolution that has already delivered its result.
                // stopServiceResolution exists only from API 34, so on older versions the
                // resolution keeps running and its late callback completes a deferred that nobody
                // awaits.
                if (!deferred.isCompleted && Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    runCatching { manager.stopServiceResolution(listener) }
                        .onFailure { deferred.complete(null) }
                }
            }
        }

    /**
     * Loopback matches at once. Any other address must equal an address of some interface, and an
     * error while enumerating interfaces counts as not local.
     */
    private fun isLocal(host: InetAddress?): Boolean {
        if (host == null) return false
        if (host.isLoopbackAddress) return true
        return runCatching {
            NetworkInterface.getNetworkInterfaces().asSequence().any { nif ->
                nif.inetAddresses.asSequence().any { it == host }
            }
        }.getOrDefault(false)
    }
}
