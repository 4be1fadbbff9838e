/*
 * Sets up and keeps the builtin shell: pairs with wireless debugging by code, connects to this
 * device's adbd, starts BeldazaHelperMain under app_process (one detached exec:), restores that
 * after boot, and forwards the background-display calls to the helper's BeldazaShellService once
 * the handoff provider has received its binder. wirelessState and shellState feed the UI.
 */
package com.beldaza.phone.setup

import android.content.Context
import android.os.IBinder
import android.view.Display
import com.beldaza.phone.shell.BeldazaHelperMain
import com.beldaza.phone.shell.BeldazaShellService
import com.beldaza.phone.shell.ShellHelperState
import com.beldaza.phone.shell.adb.AdbConnectPort
import com.beldaza.phone.shell.adb.AdbConnection
import com.beldaza.phone.shell.adb.AdbHosts
import com.beldaza.phone.shell.adb.AdbIdentity
import com.beldaza.phone.shell.adb.AdbPairing
import com.beldaza.phone.shell.adb.AdbPairingException
import com.beldaza.phone.shell.adb.AdbServiceFinder
import com.beldaza.phone.shell.adb.AdbServiceTypes
import com.beldaza.phone.shell.adb.AdbTls
import com.beldaza.phone.shell.adb.AndroidAdb
import com.beldaza.phone.shell.adb.LocalPortScan
import com.beldaza.phone.shell.adb.NioPortScanner
import com.beldaza.phone.shell.adb.NsdAdbServiceFinder
import com.beldaza.phone.shell.adb.PortCache
import java.io.File
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

class BuiltinShellController private constructor(context: Context) {
    private val app = context.applicationContext
    private val prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    // Binder calls run one at a time, in the order the UI made them.
    private val binderCalls = Dispatchers.IO.limitedParallelism(1)
    private val lock = Mutex()

    private val _wirelessState = MutableStateFlow(WirelessShellState())
    val wirelessState: StateFlow<WirelessShellState> = _wirelessState.asStateFlow()
    private val _shellState = MutableStateFlow(ShellHelperState())
    val shellState: StateFlow<ShellHelperState> = _shellState.asStateFlow()

    /** mDNS lookup of adbd's pairing and connect ports. */
    internal var finder: AdbServiceFinder = NsdAdbServiceFinder(app)

    /** TLS for an identity; the JVM has no platform keying-material exporter, so tests hand in theirs. */
    internal var tls: (AdbIdentity) -> AdbTls = AndroidAdb::tls

    @Volatile private var service: IBinder? = null

    private val portCache = object : PortCache {
        override fun save(port: Int) = prefs.edit().putInt(KEY_PORT, port).apply()
        override fun load() = prefs.getInt(KEY_PORT, 0).takeIf { it > 0 }
    }

    /** The wizard dialog and the notification reply: finds the pairing port over mDNS, then [pair]s. */
    suspend fun pairWithCode(code: String): String? {
        val port = finder.findPorts(AdbServiceTypes.PAIRING, MDNS_TIMEOUT_MS).firstOrNull()
            ?: return fail("没有找到配对窗口，请在无线调试中点「使用配对码配对设备」", null)
        return pair(code, port)
    }

    /**
     * Pairs with the pairing port [port] (as the accessibility service reads it) using [code]. Null
     * when paired, while connecting and starting the helper go on in the background; else the
     * message to show.
     */
    suspend fun pair(code: String, port: Int): String? {
        _wirelessState.value = WirelessShellState(WirelessSetupPhase.Pairing, "正在配对…")
        try {
            withContext(Dispatchers.IO) {
                AdbPairing(tls(AndroidAdb.pairingIdentity(app))).pair(AdbConnectPort.LOCALHOST, port, code)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            val wrongCode = (e as? AdbPairingException)?.reason == AdbPairingException.Reason.WRONG_CODE
            return fail(if (wrongCode) "配对码不正确，请核对后重新输入" else "配对失败，请确认无线调试仍然打开", e.message)
        }
        PairingNotificationHelper.cancel(app)
        scope.launch { startHelper() }
        return null
    }

    /** True once the helper was started here before: the wizard then offers to wake it up again. */
    val previouslyConfigured: Boolean get() = prefs.getBoolean(KEY_CONFIGURED, false)

    /** After boot or an update: reconnects and restarts the helper if it was set up before; never throws. */
    suspend fun restoreAfterBoot() {
        if (!previouslyConfigured) return
        runCatching { withTimeoutOrNull(RESTORE_MS) { startHelper() } ?: fail(CONNECT_FAILED, "timed out") }
    }

    /** Connects to adbd and starts the helper detached; the outcome shows in [wirelessState]. */
    private suspend fun startHelper(): Unit = lock.withLock {
        _wirelessState.value = WirelessShellState(WirelessSetupPhase.Connecting, "正在连接无线调试…")
        try {
            withContext(Dispatchers.IO) {
                connect().use { adb ->
                    _wirelessState.value = WirelessShellState(WirelessSetupPhase.StartingHelper, "正在启动外壳助手…")
                    adb.exec(helperCommand()).use { it.readAll() }
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            fail(CONNECT_FAILED, e.message)
            return
        }
        prefs.edit().putBoolean(KEY_CONFIGURED, true).apply()
        _wirelessState.value = WirelessShellState(WirelessSetupPhase.Ready, "外壳助手已启动")
    }

    private suspend fun connect(): AdbConnection {
        val adbTls = tls(AndroidAdb.identity(app))
        val ports = AdbConnectPort(
            property = { DeviceProfile.readSystemProperty("service.adb.tls.port")?.toIntOrNull() },
            finder = finder,
            cache = portCache,
            scan = LocalPortScan(NioPortScanner(), AdbHosts::localIpv4Hosts, {
                LocalPortScan.parseRange(runCatching { File("/proc/sys/net/ipv4/ip_local_port_range").readText() }.getOrNull())
            }),
        )
        return ports.connect { host, port -> AdbConnection.open(host, port, adbTls) }
    }

    private fun helperCommand(): String {
        val pkg = app.packageName
        return "CLASSPATH='${app.applicationInfo.sourceDir}' nohup app_process /system/bin " +
            "--nice-name=${BeldazaHelperMain.processNameFor(pkg)} ${BeldazaHelperMain::class.java.name} $pkg >/dev/null 2>&1 &"
    }

    private fun fail(message: String, detail: String?): String {
        _wirelessState.value = WirelessShellState(WirelessSetupPhase.Failed, message, detail)
        return message
    }

    /** From the handoff provider: the helper's BeldazaShellService binder. */
    fun onHelperAttached(binder: IBinder, pid: Int) {
        service = binder
        _shellState.value = ShellHelperState(connected = true, helperPid = pid, virtualDisplayReady = true)
        runCatching {
            binder.linkToDeath({
                if (service === binder) {
                    service = null
                    _shellState.value = ShellHelperState()
                }
            }, 0)
        }
    }

    fun launchAppInVirtualDisplay(packageName: String, label: String): Job =
        forward(BeldazaShellService.LAUNCH, packageName, label)

    fun openVirtualDisplayPreview(): Job = forward(BeldazaShellService.PREVIEW)

    fun takeoverVirtualDisplay(): Job = forward(BeldazaShellService.TAKEOVER)

    fun closeVirtualDisplay(): Job = forward(BeldazaShellService.CLOSE)

    private fun forward(code: Int, packageName: String? = null, label: String? = null) = scope.launch(binderCalls) {
        val binder = service ?: run {
            _shellState.update { it.copy(reason = "外壳助手未连接") }
            return@launch
        }
        try {
            val state = BeldazaShellService.call(binder, code, packageName, label)
            _shellState.update {
                it.copy(
                    virtualDisplayActive = state.getBoolean(BeldazaShellService.KEY_ACTIVE),
                    virtualDisplayId = state.getInt(BeldazaShellService.KEY_DISPLAY_ID, Display.INVALID_DISPLAY),
                    virtualDisplayAppLabel = state.getString(BeldazaShellService.KEY_LABEL),
                    reason = null,
                )
            }
        } catch (e: Exception) {
            _shellState.update { it.copy(reason = e.message) }
        }
    }

    companion object {
        private const val PREFS = "beldaza_builtin_shell"
        private const val KEY_PORT = "adb_connect_port"
        private const val KEY_CONFIGURED = "helper_configured"
        private const val MDNS_TIMEOUT_MS = 3_000L
        private const val RESTORE_MS = 8_000L
        private const val CONNECT_FAILED = "无法连接无线调试，请确认已连上 Wi-Fi 且无线调试已打开"

        @Volatile private var instance: BuiltinShellController? = null

        fun get(context: Context): BuiltinShellController =
            instance ?: synchronized(this) {
                instance ?: BuiltinShellController(context).also { instance = it }
            }
    }
}
