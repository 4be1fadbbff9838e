/*
 * Connects to the local wireless debugging service by taking candidate ports from a fixed sequence
 * of sources and passing each one to a caller-supplied open function until one succeeds. Sources
 * are evaluated one at a time, so later sources such as scanning run only after earlier candidates
 * fail, and the scan receives the ports already attempted. Shared per-call sets limit each
 * endpoint to one attempt, and failures are tracked to choose which error to throw when everything
 * fails.
 */
package com.beldaza.phone.shell.adb

import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay

/**
 * ADB 无线连接端口获取与连接编排。
 *
 * 仅连本机无线调试。端口候选源依次为：
 *  1. 已记忆端口（[cache]）。
 *  2. 属性端口（[property]）。
 *  3. mDNS `_adb-tls-connect._tcp` 发现（[finder]）。
 *  4. 本机端口扫描（[scan]；有手动端口时跳过）。
 *  5. 手动端口（[manual]）。
 *
 * host 恒为 [localHost]。端口须在 [1,65535]；同一 host+port 只尝试一次。
 */
class AdbConnectPort(
    private val property: () -> Int?,
    private val finder: AdbServiceFinder,
    private val cache: PortCache,
    private val mdnsTimeoutMs: Long = 3000,
    /** 本机端口扫描源；null 禁用。 */
    private val scan: LocalPortScan? = null,
    /** 手动端口；null 表示无。 */
    private val manual: () -> Int? = { null },
    /** 扫描期间回调（开始 true、结束 false），供 UI 显示进度；默认空。 */
    private val scanning: (Boolean) -> Unit = {},
    private val localHost: String = LOCALHOST,
    /** UNAUTHORIZED / TLS_FAILED 对同一端口重试前的延迟（毫秒）。 */
    private val tlsRetryDelayMs: Long = 300,
) {
    /**
     * 依次尝试各源的候选端口，经 [open] 打开连接；成功后记忆该端口。
     *
     * @param open 连接回调，抛 [AdbConnectionException] 表示该端口失败：
     *   - [AdbConnectionException.Reason.NOT_LOCAL] → 立即抛出，不重试；
     *   - [AdbConnectionException.Reason.UNAUTHORIZED] / [AdbConnectionException.Reason.TLS_FAILED]
     *     → 延迟后对该端口重试一次；
     *   - 其他 → 继续下一候选。
     * 全部候选失败时优先抛出 UNAUTHORIZED，其次最后一个错误，否则抛 CONNECT_FAILED。
     * @return [open] 在已连接端口上的结果。
     */
    suspend fun <T> connect(open: (host: String, port: Int) -> T): T {
        // Deduplicates across sources, so a port returned by both the cache and mDNS is opened
        // only once.
        val tried = HashSet<AdbEndpoint>()
        // Port-only view of what has been tried, passed to the scan source so it can skip those
        // ports.
        val triedPorts = HashSet<Int>()
        var unauthorized: AdbConnectionException? = null
        var lastError: AdbConnectionException? = null

        // Out-of-range values such as 0 or 70000 become null, which lets scanning run and adds no
        // manual candidate.
        val manualPort = manual()?.takeIf { it in 1..65535 }
        // Each source is a suspend lambda, so it is invoked only when the loop reaches it.
        val sources: List<suspend () -> List<AdbEndpoint>> = listOf(
            { localEndpoints(cache.load()) },
            { localEndpoints(property()) },
            { finder.findPorts(AdbServiceTypes.CONNECT, mdnsTimeoutMs).map { AdbEndpoint(localHost, it) } },
            // 有手动端口时不扫描。
            {
                val s = scan
                if (s == null || manualPort != null) emptyList() else {
                    scanning(true)
                    // The finally block always reports false, even if scan throws, so a progress
                    // indicator never stays on.
                    try { s.scan(triedPorts).endpoints } finally { scanning(false) }
                }
            },
            { localEndpoints(manualPort) },
        )

        outer@ for (source in sources) {
            val candidates = try {
                source()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                continue  // 源失败时跳过，继续下一源
            }
            for (endpoint in candidates) {
                if (endpoint.port !in 1..65535) continue
                if (!tried.add(endpoint)) continue
                triedPorts.add(endpoint.port)  // 供后续扫描源跳过已试端口
                // Allows exactly one retry per endpoint: TLS_FAILED twice in a row records the
                // second error and moves to the next candidate.
                var retried = false
                while (true) {
                    try {
                        val result = open(endpoint.host, endpoint.port)
                        // The port is saved only after open returns, so a failing attempt never
                        // overwrites the remembered port.
                        cache.save(endpoint.port)  // 记住已连端口
                        return result
                    } catch (e: AdbConnectionException) {
                        // 非本机连接：立即抛出，不重试不回退。
                        if (e.reason == AdbConnectionException.Reason.NOT_LOCAL) throw e
                        val transient =
                            e.reason == AdbConnectionException.Reason.UNAUTHORIZED ||
                                e.reason == AdbConnectionException.Reason.TLS_FAILED
                        if (transient && !retried) {
                            delay(tlsRetryDelayMs)
                            retried = true
                            continue
                        }
                        // A later UNAUTHORIZED replaces an earlier one, while lastError holds the
                        // most recent failure of any reason.
                        if (e.reason == AdbConnectionException.Reason.UNAUTHORIZED) unauthorized = e
                        lastError = e
                        break
                    }
                }
            }
        }

        // 优先抛出 UNAUTHORIZED，以免被其他失败覆盖成通用的「未发现调试端口」。
        throw unauthorized ?: lastError ?: AdbConnectionException(
            AdbConnectionException.Reason.CONNECT_FAILED, "未发现本机无线调试端口，请确认「无线调试」开关已打开且已连接 Wi-Fi")
    }

    // A null from the cache or the property yields an empty list, so that source contributes no
    // candidates.
    private fun localEndpoints(vararg ports: Int?): List<AdbEndpoint> =
        ports.filterNotNull().map { AdbEndpoint(localHost, it) }

    companion object {
        const val TCPIP_PORT = 5555
        const val LOCALHOST = "127.0.0.1"
    }
}
