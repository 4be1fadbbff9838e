/*
 * Runs as a shell-UID process that hands a Binder service to one pinned Android app through that
 * app's content provider, then stays resident so it can hand the service over again. main checks
 * the arguments and the UID, relaunching itself as UID 2000 when started as root. It then resolves
 * the app's UID and signing-certificate pin, starts HelperHost and parks the main looper.
 * HelperHost does all its work on one HandlerThread: it stops older helpers and calls deliver.
 * When delivery fails or the app dies, a UID-importance listener and a bounded retry chain call
 * deliver again. Every delivery first re-checks the installed UID and certificate pin, and any
 * rejection ends the process.
 */
package com.beldaza.phone.shell

import android.app.ActivityManager
import android.content.AttributionSource
import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.ProviderInfo
import android.os.Binder
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.os.Looper
import android.os.Process
import android.system.Os
import android.util.Log
import java.io.File
import java.lang.reflect.Proxy
import java.security.MessageDigest
import kotlin.system.exitProcess

/**
 * Shell-UID helper entry point:
 *
 *   BeldazaHelperMain <packageName> [<appUid>] [<certSha256>]
 *
 * The helper acquires the target app's handoff content provider and
 * hands the app a BeldazaShellService Binder through `call()`.
 */
object BeldazaHelperMain {
    private const val TAG = "BeldazaShellHelper"

    const val METHOD_ATTACH = "attach"

    const val KEY_BINDER = "binder"
    const val KEY_UID = "uid"
    const val KEY_PID = "pid"
    const val KEY_TOKEN = "token"
    const val KEY_ACCEPTED = "accepted"
    const val KEY_REASON = "reason"

    /**
     * The authority must match the provider the app declares; for package "a.b" it gives
     * "a.b.shell.handoff".
     */
    fun authorityFor(packageName: String) = "$packageName.shell.handoff"
    /**
     * This is the nice-name given on relaunch, and the name killOtherInstances looks for in each
     * process's cmdline.
     */
    fun processNameFor(packageName: String) = "$packageName:helper"

    @JvmStatic
    fun main(args: Array<String>) {
        // A missing or blank first argument leads to the usage message and exit code 2.
        val packageName = args.firstOrNull()?.trim().orEmpty()
        if (packageName.isEmpty()) {
            System.err.println("usage: BeldazaHelperMain <packageName> [uid] [certSha256]")
            exitProcess(2)
        }

        // As root, relaunchAsShell never returns: the parent spawns a UID 2000 copy and exits, so
        // the check below only ever sees non-root UIDs.
        if (Process.myUid() == Process.ROOT_UID) {
            relaunchAsShell(args)
        }
        if (Process.myUid() != Process.SHELL_UID) {
            System.err.println("BeldazaHelperMain must run as shell UID 2000 (current=${Process.myUid()}).")
            exitProcess(2)
        }

        // Looper.loop at the end keeps the process alive; the handoff work itself runs on
        // HelperHost's own thread.
        Looper.prepareMainLooper()

        val context = ShellContext.create()
        val packageInfo = resolvePackageInfo(context, packageName) ?: run {
            System.err.println("Package not installed: $packageName")
            exitProcess(3)
        }
        // An explicit UID argument wins; an unparseable second argument falls back to the
        // installed UID.
        val appUid = args.getOrNull(1)?.toIntOrNull()
            ?: packageInfo.applicationInfo?.uid
            ?: exitProcess(3)
        // A blank third argument is treated as absent, so the pin is computed from the installed
        // package; verifyPinnedApp later compares against this value.
        val certPin = args.getOrNull(2)?.takeIf { it.isNotBlank() }
            ?: computeCertPin(packageInfo)
            ?: run {
                System.err.println("Unable to read signing certificate for $packageName")
                exitProcess(3)
            }

        val service = BeldazaShellService(context, appUid)
        HelperHost(context, service, packageName, appUid, certPin).start()
        Looper.loop()
    }

    /**
     * setgid must come before setuid, because once the UID is no longer root the group can't be
     * changed. The child inherits UID 2000, receives the same arguments and re-enters main, where
     * it passes the UID check.
     */
    private fun relaunchAsShell(args: Array<String>): Nothing {
        try {
            Os.setgid(Process.SHELL_UID)
            Os.setuid(Process.SHELL_UID)
            val packageName = args[0]
            val command = mutableListOf(
                "/system/bin/app_process",
                "/system/bin",
                "--nice-name=${processNameFor(packageName)}",
                BeldazaHelperMain::class.java.name,
            ).apply { addAll(args) }
            ProcessBuilder(command)
                .redirectOutput(File("/dev/null"))
                .redirectError(File("/dev/null"))
                .start()
        } catch (t: Throwable) {
            Log.e(TAG, "Failed to drop root to UID 2000", t)
            exitProcess(1)
        }
        // The parent exits with 0 as soon as the child has started, whatever the child later does;
        // the child's own output goes to /dev/null.
        exitProcess(0)
    }

    /**
     * Any exception, including a missing package, becomes null, which main treats as not installed
     * and verifyPinnedApp treats as removed.
     */
    private fun resolvePackageInfo(context: Context, packageName: String): PackageInfo? = runCatching {
        context.packageManager.getPackageInfo(
            packageName,
            PackageManager.GET_SIGNING_CERTIFICATES
        )
    }.getOrNull()

    /** Hex SHA-256 pin over all signing certificates, sorted, joined by ','. */
    @Suppress("DEPRECATION")
    private fun computeCertPin(info: PackageInfo): String? {
        val signingInfo = info.signingInfo ?: return null
        val certs = signingInfo.apkContentsSigners ?: return null
        val encoded = certs.map { it.toByteArray() }
        if (encoded.isEmpty()) return null
        // One digest instance is reused, reset before each certificate.
        val digest = MessageDigest.getInstance("SHA-256")
        // Sorting makes the pin independent of the order signers are returned; hashes "f0…" and
        // "3a…" always give "3a…,f0…".
        return encoded.map { bytes ->
            digest.reset()
            digest.digest(bytes).joinToString("") { b -> "%02x".format(b) }
        }.sorted().joinToString(",")
    }

    /** Keeps the helper resident and re-delivers the service handle. */
    private class HelperHost(
        private val context: Context,
        private val service: BeldazaShellService,
        private val packageName: String,
        private val appUid: Int,
        private val certPin: String,
    ) {
        /**
         * appToken and retrying are only touched on this thread, because death and UID callbacks
         * post onto handler before reading them.
         */
        private val worker = HandlerThread("beldaza-helper-handoff").also { it.start() }
        private val handler = Handler(worker.looper)

        private val authority = authorityFor(packageName)
        /**
         * Android user id from the 100000-wide per-user UID range; appUid 1010123 gives user 10,
         * used both to acquire and to release the provider.
         */
        private val userId = appUid / 100000
        /**
         * Non-null means an app is currently attached; null lets a UID event trigger re-delivery.
         */
        private var appToken: IBinder? = null
        /**
         * True while a redeliver chain is pending, so UID events don't start a second, overlapping
         * chain.
         */
        private var retrying = false

        /**
         * The Boolean only says whether the task was queued, not whether the handoff worked.
         */
        fun start(): Boolean = handler.post {
            // Runs before deliver, so only this instance is left to attach.
            killOtherInstances()
            when (deliver()) {
                Outcome.Accepted -> {
                    Log.i(TAG, "Helper active (pid=${Process.myPid()}) and handed off to $packageName")
                    watchUid()
                }
                Outcome.Rejected -> {
                    Log.w(TAG, "Initial handoff rejected by $packageName; exiting")
                    exitProcess(0)
                }
                Outcome.Failed -> {
                    // The app process may simply not be running yet.
                    // Stay resident and retry once its UID becomes active.
                    Log.w(TAG, "Initial handoff failed; watching UID to retry when app opens")
                    watchUid()
                    retrying = true
                    // The first retry runs after 1.5 s as attempt 0 of redeliver, which then
                    // follows RETRY_DELAYS_MS.
                    handler.postDelayed({ redeliver(0) }, 1500L)
                }
            }
        }

        private fun deliver(): Outcome {
            // The pin is re-checked on every delivery, retries included; a mismatch releases
            // service state and ends the whole process, not just this attempt.
            if (!verifyPinnedApp()) {
                Log.e(TAG, "$packageName is uninstalled or signature changed; exiting helper")
                runCatching { service.releaseAllInternal() }
                exitProcess(0)
            }

            // AttributionSource, needed for the call below, exists only from SDK 31.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                Log.e(TAG, "Binder handoff requires Android 12+ (SDK 31+)")
                return Outcome.Failed
            }

            val am = runCatching {
                ActivityManager::class.java
                    .getMethod("getService")
                    .invoke(null)
            }.getOrNull() ?: return Outcome.Failed

            // A fresh token identifies this provider hold; the same token is passed to the release
            // in finally.
            val token = Binder()
            val holder = runCatching {
                am.javaClass.getMethod(
                    "getContentProviderExternal",
                    String::class.java,
                    Int::class.javaPrimitiveType,
                    IBinder::class.java,
                    String::class.java,
                ).invoke(am, authority, userId, token, "BeldazaShellHelper")
            }.getOrElse {
                Log.w(TAG, "getContentProviderExternal failed: ${it.message}")
                return Outcome.Failed
            } ?: return Outcome.Failed

            return try {
                val info = holder.javaClass.getField("info").get(holder) as? ProviderInfo
                // A provider from another package or UID yields Rejected, which makes the caller
                // exit.
                if (info == null || info.packageName != packageName || info.applicationInfo?.uid != appUid) {
                    Log.e(TAG, "Provider $authority mismatch (got ${info?.packageName}/${info?.applicationInfo?.uid})")
                    return Outcome.Rejected
                }
                val provider = holder.javaClass.getField("provider").get(holder)
                    ?: return Outcome.Failed

                val data = Bundle().apply {
                    putBinder(KEY_BINDER, service)
                    putInt(KEY_UID, Process.myUid())
                    putInt(KEY_PID, Process.myPid())
                }
                // Picks the five-argument call overload whose first parameter is
                // AttributionSource; if none exists, first throws and the catch below returns
                // Failed.
                val callMethod = provider.javaClass.methods.first {
                    it.name == "call" && it.parameterTypes.size == 5 &&
                            it.parameterTypes[0] == AttributionSource::class.java
                }
                val attribution = AttributionSource.Builder(Process.myUid())
                    .setPackageName("com.android.shell")
                    .build()
                val result = callMethod.invoke(
                    provider, attribution, authority, METHOD_ATTACH, null, data
                ) as? Bundle

                // A missing result and accepted=false both count as rejection, which ends the
                // helper.
                if (result == null || !result.getBoolean(KEY_ACCEPTED)) {
                    val reason = result?.getString(KEY_REASON)
                    Log.w(TAG, "Handoff rejected: $reason")
                    return Outcome.Rejected
                }

                // The app must return a token Binder; its death is how the helper learns that the
                // app process ended.
                appToken = result.getBinder(KEY_TOKEN) ?: return Outcome.Rejected
                val tokenWatched = appToken!!
                runCatching {
                    // The death recipient runs on a binder thread, so it posts onto handler rather
                    // than touching state directly.
                    tokenWatched.linkToDeath({
                        handler.post { onAppDied(tokenWatched) }
                    }, 0)
                }.onFailure {
                    // App already gone; treat it as dead.
                    handler.post { onAppDied(tokenWatched) }
                }
                Outcome.Accepted
            } catch (t: Throwable) {
                Log.w(TAG, "Provider handoff call failed", t)
                Outcome.Failed
            } finally {
                // Releases the provider reference on every path after acquisition, including the
                // early returns above; a failed release is ignored.
                runCatching {
                    am.javaClass.getMethod(
                        "removeContentProviderExternalAsUser",
                        String::class.java,
                        IBinder::class.java,
                        Int::class.javaPrimitiveType,
                    ).invoke(am, authority, token, userId)
                }
            }
        }

        private fun onAppDied(deadToken: IBinder) {
            // The identity check drops a late death notice for a token that a newer attach has
            // already replaced.
            if (appToken !== deadToken) return
            appToken = null
            runCatching { service.releaseAllInternal() }
            // No re-delivery happens here; the UID listener starts it once the app's UID becomes
            // active again.
            if (!verifyPinnedApp()) {
                Log.i(TAG, "$packageName removed or re-signed; exiting helper")
                exitProcess(0)
            }
            Log.i(TAG, "$packageName exited; helper staying resident for instant re-attach")
        }

        private fun watchUid() {
            runCatching {
                // Builds an ActivityManager through its non-public constructor so the listener can
                // be registered. Registration is best effort: if any reflection step fails, only
                // the retry chain remains.
                val ctor = ActivityManager::class.java.getDeclaredConstructor(Context::class.java, Handler::class.java)
                ctor.isAccessible = true
                val am = ctor.newInstance(context, handler)
                val listenerClass = Class.forName("android.app.ActivityManager\$OnUidImportanceListener")
                val listener = Proxy.newProxyInstance(
                    BeldazaHelperMain::class.java.classLoader,
                    arrayOf(listenerClass)
                ) { proxy, method, args ->
                    when (method.name) {
                        "onUidImportance" -> {
                            val uid = args!![0] as Int
                            val importance = args[1] as Int
                            // Any importance other than gone for the app's UID counts as the app
                            // being active; the check of appToken and retrying is posted so it
                            // runs on the worker thread.
                            if (uid == appUid &&
                                importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_GONE
                            ) {
                                handler.post {
                                    if (appToken == null && !retrying) {
                                        retrying = true
                                        redeliver(0)
                                    }
                                }
                            }
                            // onUidImportance returns void, so the proxy answers null.
                            null
                        }
                        "toString" -> "BeldazaHelperUidListener"
                        "hashCode" -> System.identityHashCode(proxy)
                        "equals" -> proxy === args?.getOrNull(0)
                        else -> null
                    }
                }
                // The listener is registered with IMPORTANCE_CACHED as its importance threshold.
                ActivityManager::class.java.getMethod(
                    "addOnUidImportanceListener",
                    listenerClass,
                    Int::class.javaPrimitiveType,
                ).invoke(am, listener, ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED)
            }.onFailure { Log.w(TAG, "addOnUidImportanceListener unavailable: ${it.message}") }
        }

        /**
         * attempt indexes RETRY_DELAYS_MS: attempt 0 runs at once, then follow-ups after 1 s, 3 s
         * and 8 s, four tries in all. After the last failure retrying is cleared so the next UID
         * event can start a new chain.
         */
        private fun redeliver(attempt: Int) {
            if (appToken != null) {
                retrying = false
                return
            }
            when (deliver()) {
                Outcome.Accepted -> retrying = false
                // A rejection on retry ends the helper, just as it does at start.
                Outcome.Rejected -> exitProcess(0)
                Outcome.Failed -> {
                    val next = attempt + 1
                    if (next < RETRY_DELAYS_MS.size) {
                        handler.postDelayed({ redeliver(next) }, RETRY_DELAYS_MS[next])
                    } else {
                        retrying = false
                    }
                }
            }
        }

        /**
         * Returns false if the package is gone, its UID changed, or its certificate pin differs
         * from the one fixed at start.
         */
        private fun verifyPinnedApp(): Boolean {
            val info = resolvePackageInfo(context, packageName) ?: return false
            if (info.applicationInfo?.uid != appUid) return false
            return computeCertPin(info) == certPin
        }

        private fun killOtherInstances() {
            val myPid = Process.myPid()
            val name = processNameFor(packageName)
            File("/proc").listFiles()?.forEach { proc ->
                val pid = proc.name.toIntOrNull() ?: return@forEach
                if (pid == myPid) return@forEach
                val cmdline = runCatching {
                    // cmdline is NUL-separated; the part before the first NUL is the process name,
                    // which --nice-name set.
                    File(proc, "cmdline").readBytes().takeWhile { it != 0.toByte() }.toByteArray()
                        .toString(Charsets.UTF_8)
                }.getOrNull() ?: return@forEach
                if (cmdline == name) {
                    Log.i(TAG, "Stopping stale helper pid=$pid")
                    Process.killProcess(pid)
                }
            }
        }

        /**
         * Accepted means attached; Rejected is final and leads to exit; Failed is transient and
         * leads to retries.
         */
        private enum class Outcome { Accepted, Rejected, Failed }

        companion object {
            private val RETRY_DELAYS_MS = longArrayOf(0L, 1000L, 3000L, 8000L)
        }
    }
}
