/*
 * The helper's Binder, running as the shell UID and called only by the app's UID. It keeps one
 * background session: launch creates a private virtual display, starts the app's launcher
 * activity there and mutes its audio; preview moves the app to the main display and keeps the
 * session; take over moves it and ends the session; close removes it, releases the display and
 * restores audio. Every call answers with the session state. Shell commands go through runCmd.
 */
package com.beldaza.phone.shell

import android.content.Context
import android.content.Intent
import android.graphics.PixelFormat
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.ImageReader
import android.os.Binder
import android.os.Bundle
import android.os.IBinder
import android.os.Parcel
import android.view.Display

class BeldazaShellService(
    private val context: Context,
    private val appUid: Int,
    private val runCmd: (String) -> Pair<Int, String> = ::runShell,
) : Binder() {
    private val muter = VirtualDisplayAudioMuter(
        context.packageManager.getPackagesForUid(appUid)?.firstOrNull().orEmpty(),
        runCmd,
    )
    private var display: VirtualDisplay? = null
    private var reader: ImageReader? = null
    private var appPackage: String? = null
    private var appLabel: String? = null

    override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
        if (code !in LAUNCH..CLOSE) return super.onTransact(code, data, reply, flags)
        if (getCallingUid() != appUid) {
            reply?.writeException(SecurityException("uid ${getCallingUid()} may not use the shell helper"))
            return true
        }
        val pkg = data.readString()
        val label = data.readString()
        val state = synchronized(this) {
            when (code) {
                LAUNCH -> launch(pkg, label)
                PREVIEW -> appPackage?.let { moveToMainDisplay(it) }
                TAKEOVER -> appPackage?.let { moveToMainDisplay(it); endSession() }
                else -> { rootTasksOnDisplay().forEach { runCmd("am stack remove $it") }; endSession() }
            }
            state()
        }
        reply?.writeNoException()
        reply?.writeBundle(state)
        return true
    }

    /** Ends the session without moving anything; also run when the app dies. */
    fun releaseAllInternal() = synchronized(this) { endSession() }

    private fun launch(pkg: String?, label: String?) {
        if (pkg.isNullOrBlank()) return
        if (appPackage != null) endSession()
        val launcher = context.packageManager
            .queryIntentActivities(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(pkg), 0)
            .map { Triple(it.priority, it.activityInfo.packageName, it.activityInfo.name) }
            .sortedWith(LauncherPriorityComparator())
            .firstOrNull() ?: return
        // Muted before it starts, so no sound escapes; the muter skips apps on the main display.
        muter.muteForVirtualDisplay(pkg, visibleOnMainDisplay())
        val id = createDisplay()
        if (runCmd("am start --display $id -n '${launcher.second}/${launcher.third}'").first != 0) {
            endSession()
            return
        }
        appPackage = pkg
        appLabel = label ?: pkg
    }

    private fun createDisplay(): Int {
        display?.let { return it.display.displayId }
        val metrics = context.resources.displayMetrics
        val newReader = ImageReader.newInstance(metrics.widthPixels, metrics.heightPixels, PixelFormat.RGBA_8888, 2)
        val newDisplay = context.getSystemService(DisplayManager::class.java)!!.createVirtualDisplay(
            "beldaza-background", metrics.widthPixels, metrics.heightPixels, metrics.densityDpi,
            newReader.surface, DisplayManager.VIRTUAL_DISPLAY_FLAG_OWN_CONTENT_ONLY,
        )
        reader = newReader
        display = newDisplay
        return newDisplay.display.displayId
    }

    private fun moveToMainDisplay(pkg: String) {
        rootTasksOnDisplay().forEach { runCmd("am display move-stack $it 0") }
        muter.restorePackage(pkg)
    }

    private fun endSession() {
        muter.restoreAll()
        display?.release()
        reader?.close()
        display = null
        reader = null
        appPackage = null
        appLabel = null
    }

    private fun state() = Bundle().apply {
        putBoolean(KEY_ACTIVE, appPackage != null)
        putInt(KEY_DISPLAY_ID, display?.display?.displayId ?: Display.INVALID_DISPLAY)
        putString(KEY_LABEL, appLabel)
    }

    private data class Task(val root: Int, val displayId: Int, val pkg: String, val visible: Boolean)

    /** Parses `am stack list`: each child task under the root task and display it belongs to. */
    private fun tasks(): List<Task> {
        var root = -1
        var displayId = -1
        val out = ArrayList<Task>()
        for (line in runCmd("am stack list").second.lines()) {
            ROOT_TASK.find(line)?.let {
                root = it.groupValues[1].toInt()
                displayId = it.groupValues[2].toInt()
            }
            CHILD_TASK.find(line)?.let { out += Task(root, displayId, it.groupValues[1], line.contains("visible=true")) }
        }
        return out
    }

    private fun rootTasksOnDisplay(): List<Int> {
        val id = display?.display?.displayId ?: return emptyList()
        return tasks().filter { it.displayId == id }.map { it.root }.distinct()
    }

    private fun visibleOnMainDisplay(): Set<String> =
        tasks().filter { it.displayId == Display.DEFAULT_DISPLAY && it.visible }.map { it.pkg }.toSet()

    companion object {
        const val LAUNCH = FIRST_CALL_TRANSACTION
        const val PREVIEW = FIRST_CALL_TRANSACTION + 1
        const val TAKEOVER = FIRST_CALL_TRANSACTION + 2
        const val CLOSE = FIRST_CALL_TRANSACTION + 3

        const val KEY_ACTIVE = "active"
        const val KEY_DISPLAY_ID = "displayId"
        const val KEY_LABEL = "label"

        private val ROOT_TASK = Regex("""RootTask id=(\d+).*displayId=(\d+)""")
        private val CHILD_TASK = Regex("""taskId=\d+: ([^/\s]+)/""")

        /** The app's side: one call on the helper's binder, answered with the session state. */
        fun call(binder: IBinder, code: Int, packageName: String? = null, label: String? = null): Bundle {
            val data = Parcel.obtain()
            val reply = Parcel.obtain()
            try {
                data.writeString(packageName)
                data.writeString(label)
                binder.transact(code, data, reply, 0)
                reply.readException()
                return reply.readBundle(BeldazaShellService::class.java.classLoader) ?: Bundle()
            } finally {
                data.recycle()
                reply.recycle()
            }
        }

        private fun runShell(command: String): Pair<Int, String> {
            val process = ProcessBuilder("sh", "-c", command).redirectErrorStream(true).start()
            val output = process.inputStream.bufferedReader().readText()
            return process.waitFor() to output
        }
    }
}
