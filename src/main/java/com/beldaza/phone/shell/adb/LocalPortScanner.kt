package com.beldaza.phone.shell.adb

/**
 * What [LocalPortScan] needs from the outside world to find the phone's debugging port:
 *
 *  - [openPorts] — which ports in a host+range accept a connection.
 *  - [speaksAdbTls] — whether a single endpoint is the wireless-debugging TLS listener.
 */
interface LocalPortScanner {
    /**
     * Returns the ports of [host] within [ports] that accept a connection, leaving out any port in
     * [skip]. [budgetMs] bounds the time the scan may take.
     */
    suspend fun openPorts(host: String, ports: IntRange, skip: Set<Int>, budgetMs: Long): List<Int>

    /**
     * Returns true if [host]:[port] is the wireless-debugging TLS listener. [timeoutMs] bounds the
     * handshake.
     */
    fun speaksAdbTls(host: String, port: Int, timeoutMs: Int): Boolean
}
