package com.beldaza.phone.shell

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Bundle
import androidx.test.core.app.ApplicationProvider
import com.beldaza.phone.setup.BuiltinShellController
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.Job
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBinder

@RunWith(RobolectricTestRunner::class)
class ShellHelperTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val shell = BuiltinShellController.get(context)
    private val commands = CopyOnWriteArrayList<String>()

    /** Root tasks (id to display and package), as `am` on a device keeps them; a music app is on screen. */
    private val tasks = linkedMapOf(1 to (0 to "com.example.music"))

    private var failStart = false

    private fun runCmd(cmd: String): Pair<Int, String> {
        commands += cmd
        if (failStart && cmd.startsWith("am start")) return 1 to "Error: Activity not started"
        val start = Regex("""am start --display (\d+) -n '([^/]+)/""").find(cmd)
        val move = Regex("""am display move-stack (\d+) (\d+)""").find(cmd)
        when {
            start != null -> tasks[tasks.size + 10] = start.groupValues[1].toInt() to start.groupValues[2]
            move != null -> tasks.computeIfPresent(move.groupValues[1].toInt()) { _, t -> move.groupValues[2].toInt() to t.second }
            cmd.startsWith("am stack remove ") -> tasks.remove(cmd.substringAfterLast(' ').toInt())
            cmd == "am stack list" -> return 0 to tasks.entries.joinToString("\n") { (id, t) ->
                "RootTask id=$id bounds=[0,0][1080,2400] displayId=${t.first} userId=0\n" +
                    "  taskId=${id + 100}: ${t.second}/.Main bounds=[0,0][1080,2400] userId=0 visible=true"
            }
        }
        return 0 to ""
    }

    private fun attach(uid: Int, pid: Int): Bundle {
        val service = BeldazaShellService(context, context.applicationInfo.uid, ::runCmd)
        ShadowBinder.setCallingUid(uid)
        val extras = Bundle().apply {
            putBinder(BeldazaHelperMain.KEY_BINDER, service)
            putInt(BeldazaHelperMain.KEY_PID, pid)
        }
        val reply = context.contentResolver.call(Uri.parse("content://com.beldaza.phone.shell.handoff"), "attach", null, extras)!!
        ShadowBinder.setCallingUid(context.applicationInfo.uid)
        return reply
    }

    private fun install(pkg: String) {
        val component = ComponentName(pkg, "$pkg.Main")
        shadowOf(context.packageManager).addActivityIfNotPresent(component)
        shadowOf(context.packageManager).addIntentFilterForActivity(
            component,
            IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) },
        )
    }

    private fun Job.done() = runBlocking { join() }

    @Test
    fun handoffAcceptsOnlyTheShellUid() {
        Robolectric.setupContentProvider(ShellHandoffProvider::class.java, BeldazaHelperMain.authorityFor(context.packageName))
        assertFalse(attach(10_123, 77).getBoolean(BeldazaHelperMain.KEY_ACCEPTED))
        assertNotEquals(77, shell.shellState.value.helperPid)
        val reply = attach(2000, 4242)
        assertTrue(reply.getBoolean(BeldazaHelperMain.KEY_ACCEPTED))
        assertNotNull(reply.getBinder(BeldazaHelperMain.KEY_TOKEN))
        assertEquals(4242, shell.shellState.value.helperPid)
        assertTrue(shell.shellState.value.connected)
    }

    @Test
    fun backgroundDisplayLaunchPreviewTakeoverAndClose() {
        Robolectric.setupContentProvider(ShellHandoffProvider::class.java, BeldazaHelperMain.authorityFor(context.packageName))
        install("com.example.game")
        attach(2000, 4243)
        shell.launchAppInVirtualDisplay("com.example.game", "Game").done()
        val state = shell.shellState.value
        assertTrue(state.virtualDisplayActive)
        assertEquals("Game", state.virtualDisplayAppLabel)
        val id = state.virtualDisplayId
        assertTrue(id > 0)
        assertTrue(commands.containsAll(listOf(
            "appops set 'com.example.game' PLAY_AUDIO ignore",
            "am start --display $id -n 'com.example.game/com.example.game.Main'",
        )))
        commands.clear()
        shell.openVirtualDisplayPreview().done()
        assertTrue(shell.shellState.value.virtualDisplayActive)
        assertEquals(listOf("am stack list", "am display move-stack 11 0", "appops set 'com.example.game' PLAY_AUDIO allow"), commands)

        shell.takeoverVirtualDisplay().done()
        assertFalse(shell.shellState.value.virtualDisplayActive)
        assertEquals(-1, shell.shellState.value.virtualDisplayId)

        // Now on the main display, so a new background run leaves its audio alone.
        commands.clear()
        shell.launchAppInVirtualDisplay("com.example.game", "Game").done()
        assertTrue(shell.shellState.value.virtualDisplayActive)
        assertFalse(commands.toString(), commands.any { it.contains("PLAY_AUDIO") })
        shell.closeVirtualDisplay().done()
        assertFalse(shell.shellState.value.virtualDisplayActive)
        assertFalse(commands.toString(), commands.any { it.contains("PLAY_AUDIO") })
    }

    @Test
    fun failedStartEndsTheSessionAndRestoresAudio() {
        Robolectric.setupContentProvider(ShellHandoffProvider::class.java, BeldazaHelperMain.authorityFor(context.packageName))
        install("com.example.game")
        attach(2000, 4244)
        failStart = true
        shell.launchAppInVirtualDisplay("com.example.game", "Game").done()
        assertFalse(shell.shellState.value.virtualDisplayActive)
        assertEquals("appops set 'com.example.game' PLAY_AUDIO allow", commands.last())
    }
}
