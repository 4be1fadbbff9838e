package com.beldaza.phone.shell.adb

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class AdbConnectPortTest {
    private val attempts = ArrayList<Int>()
    private var saved: Int? = null
    private var skipped: Set<Int>? = null

    private fun ports(manual: Int?) = AdbConnectPort(
        property = { 1002 },
        finder = { type, _ -> if (type == AdbServiceTypes.CONNECT) listOf(1003, 1001) else emptyList() },
        cache = object : PortCache {
            override fun save(port: Int) { saved = port }
            override fun load() = 1001
        },
        scan = LocalPortScan(object : LocalPortScanner {
            override suspend fun openPorts(host: String, ports: IntRange, skip: Set<Int>, budgetMs: Long) =
                listOf(1004).also { skipped = skip.toSet() }
            override fun speaksAdbTls(host: String, port: Int, timeoutMs: Int) = true
        }, { listOf("127.0.0.1") }, { 1000..1010 }),
        manual = { manual },
        tlsRetryDelayMs = 0,
    )

    private fun fail(reason: AdbConnectionException.Reason): Nothing = throw AdbConnectionException(reason, "x")

    @Test
    fun sourcesInOrderCacheThenPropertyThenMdnsThenScanAndTheWinnerIsRemembered() {
        val port = runBlocking {
            ports(manual = null).connect { _, p -> attempts += p; if (p != 1004) fail(AdbConnectionException.Reason.CONNECT_FAILED); p }
        }
        assertEquals(1004, port)
        assertEquals(listOf(1001, 1002, 1003, 1004), attempts)
        assertEquals(setOf(1001, 1002, 1003), skipped)
        assertEquals(1004, saved)
    }

    @Test
    fun manualPortSkipsTheScanAndUnauthorizedIsRetriedOnceAndReportedFirst() {
        val e = assertThrows(AdbConnectionException::class.java) {
            runBlocking {
                ports(manual = 1005).connect<Unit> { _, p ->
                    attempts += p
                    fail(if (p == 1002) AdbConnectionException.Reason.UNAUTHORIZED else AdbConnectionException.Reason.CONNECT_FAILED)
                }
            }
        }
        assertEquals(AdbConnectionException.Reason.UNAUTHORIZED, e.reason)
        assertEquals(listOf(1001, 1002, 1002, 1003, 1005), attempts)
        assertEquals(null, skipped)
        assertEquals(null, saved)
    }
}
