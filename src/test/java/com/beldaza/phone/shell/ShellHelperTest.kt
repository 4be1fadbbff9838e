/*
 * Tests the shell helper. attach hands a BeldazaShellService backed by runCmd to
 * ShellHandoffProvider; runCmd imitates the device's am and appops commands against an in-memory
 * task table. Handoff must accept only the shell uid. The UI test long-presses an app in the hub
 * to run it muted on a virtual display. It then checks that previewing, taking over and ending the
 * run issue the right commands and handle audio correctly. A failed start must also end the
 * session and restore audio.
 */
package com.beldaza.phone.shell

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.net.Uri
import android.os.Bundle
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.beldaza.phone.MainActivity
import com.beldaza.phone.TerminalPrefs
import com.beldaza.phone.TestApp
import com.beldaza.phone.setup.BuiltinShellController
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.Job
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowBinder

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1400dp-xxhdpi")
class ShellHelperTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val shell get() = BuiltinShellController.get(context)
    /**
     * A thread-safe list, so the service can record commands while the test reads them without
     * extra locking.
     */
    private val commands = CopyOnWriteArrayList<String>()

    /** Root tasks (id to display and package), as `am` on a device keeps them; a music app is on screen. */
    private val tasks = linkedMapOf(1 to (0 to "com.example.music"))

    /**
     * When set, every am start fails with a nonzero exit code.
     */
    private var failStart = false

    private fun runCmd(cmd: String): Pair<Int, String> {
        commands += cmd
        if (failStart && cmd.startsWith("am start")) return 1 to "Error: Activity not started"
        val start = Regex("""am start --display (\d+) -n '([^/]+)/""").find(cmd)
        val move = Regex("""am display move-stack (\d+) (\d+)""").find(cmd)
        when {
            // A new task id is the table size plus 10: with the one initial task, the first start
            // gets id 11 and the next gets 12.
            start != null -> tasks[tasks.size + 10] = start.groupValues[1].toInt() to start.groupValues[2]
            // Moving a stack changes only its display and keeps its package; unknown ids are
            // ignored.
            move != null -> tasks.computeIfPresent(move.groupValues[1].toInt()) { _, t -> move.groupValues[2].toInt() to t.second }
            cmd.startsWith("am stack remove ") -> tasks.remove(cmd.substringAfterLast(' ').toInt())
            // Lists tasks in insertion order in the format am prints, each with a task id 100
            // above its root task id.
            cmd == "am stack list" -> return 0 to tasks.entries.joinToString("\n") { (id, t) ->
                "RootTask id=$id bounds=[0,0][1080,2400] displayId=${t.first} userId=0\n" +
                    "  taskId=${id + 100}: ${t.second}/.Main bounds=[0,0][1080,2400] userId=0 visible=true"
            }
        }
        // Any other command succeeds with empty output.
        return 0 to ""
    }

    private fun attach(uid: Int, pid: Int): Bundle {
        Robolectric.setupContentProvider(ShellHandoffProvider::class.java, BeldazaHelperMain.authorityFor(context.packageName))
        val service = BeldazaShellService(context, context.applicationInfo.uid, ::runCmd)
        // The provider checks the calling uid, so it is set to the given uid for the call and
        // restored afterwards.
        ShadowBinder.setCallingUid(uid)
        val extras = Bundle().apply {
            putBinder(BeldazaHelperMain.KEY_BINDER, service)
            putInt(BeldazaHelperMain.KEY_PID, pid)
        }
        // The !! fails the test if the provider returns no reply.
        val reply = context.contentResolver.call(Uri.parse("content://com.beldaza.phone.shell.handoff"), "attach", null, extras)!!
        ShadowBinder.setCallingUid(context.applicationInfo.uid)
        return reply
    }

    private fun install(pkg: String, label: String = pkg) {
        // The package gets a launcher activity named pkg.Main, so it shows up among launchable
        // apps under the given label.
        val component = ComponentName(pkg, "$pkg.Main")
        shadowOf(context.packageManager).installPackage(PackageInfo().apply {
            packageName = pkg
            applicationInfo = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = label }
        })
        shadowOf(context.packageManager).addActivityIfNotPresent(component)
        shadowOf(context.packageManager).addIntentFilterForActivity(
            component,
            IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) },
        )
    }

    private fun Job.done() = runBlocking { join() }

    @Test
    fun handoffAcceptsOnlyTheShellUid() {
        // An app uid is refused and its pid is not recorded.
        assertFalse(attach(10_123, 77).getBoolean(BeldazaHelperMain.KEY_ACCEPTED))
        assertNotEquals(77, shell.shellState.value.helperPid)
        // 2000 is the platform's shell uid, the caller the handoff accepts.
        val reply = attach(2000, 4242)
        assertTrue(reply.getBoolean(BeldazaHelperMain.KEY_ACCEPTED))
        assertNotNull(reply.getBinder(BeldazaHelperMain.KEY_TOKEN))
        assertEquals(4242, shell.shellState.value.helperPid)
        assertTrue(shell.shellState.value.connected)
    }

    private fun settle() {
        compose.mainClock.advanceTimeBy(600)
        compose.waitForIdle()
    }

    private fun await(cond: () -> Boolean) {
        compose.waitUntil(15_000) {
            // Auto-advance is off, so each poll moves the clock one frame for pending work to
            // progress.
            compose.mainClock.advanceTimeByFrame()
            cond()
        }
        settle()
    }

    /** Long press on the app in the hub's apps tab, as a user starts a background run. */
    private fun launchFromHub(label: String) {
        compose.onNodeWithText("Beldaza · 引导").performClick()
        settle()
        compose.onNodeWithText("应用").performClick()
        await { compose.onAllNodesWithText(label).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText(label).performTouchInput { longClick() }
        await { shell.shellState.value.virtualDisplayActive }
    }

    @Test
    fun hubLongPressRunsTheAppInTheBackgroundDisplay_pillPreviewsTakesOverAndCloses() {
        install("com.example.game", "Game")
        // Onboarding is dismissed so MainActivity opens the launcher, and resetEngine runs after
        // these prefs are written.
        TerminalPrefs(context).apply { onboardingDismissed = true; serverUrl = "http://127.0.0.1:9"; deviceToken = "token"; terminalId = "terminal" }
        TestApp.resetEngine()
        attach(2000, 4243)
        // With auto-advance off, time moves only through settle and await, so the test steps
        // animations and delays itself.
        compose.mainClock.autoAdvance = false
        ActivityScenario.launch(MainActivity::class.java)
        settle()
        launchFromHub("Game")
        compose.onNodeWithText("后台操作 · Game").assertExists()
        val id = shell.shellState.value.virtualDisplayId
        // A valid virtual display id is positive; -1 means no display, as checked after takeover.
        assertTrue(id > 0)
        // Starting the background run mutes the app's audio and starts it on the virtual display.
        assertTrue(commands.containsAll(listOf(
            "appops set 'com.example.game' PLAY_AUDIO ignore",
            "am start --display $id -n 'com.example.game/com.example.game.Main'",
        )))
        commands.clear()
        compose.onNodeWithText("后台操作 · Game").performClick()
        // The pill tap issues exactly three commands: it lists the stacks, moves task 11 to
        // display 0 and unmutes the app, while the virtual display stays active.
        await { commands.size == 3 }
        assertTrue(shell.shellState.value.virtualDisplayActive)
        assertEquals(listOf("am stack list", "am display move-stack 11 0", "appops set 'com.example.game' PLAY_AUDIO allow"), commands)

        compose.onNodeWithText("我来接管").performClick()
        await { !shell.shellState.value.virtualDisplayActive }
        // Taking over ends the session and clears the display id to -1.
        assertEquals(-1, shell.shellState.value.virtualDisplayId)
        compose.onNodeWithText("后台操作 · Game").assertDoesNotExist()

        // Now on the main display, so a new background run leaves its audio alone.
        commands.clear()
        launchFromHub("Game")
        compose.onNodeWithText("结束").performClick()
        await { !shell.shellState.value.virtualDisplayActive }
        // Ending the session removes the app's task.
        assertTrue(commands.toString(), commands.any { it.startsWith("am stack remove ") })
        assertFalse(commands.toString(), commands.any { it.contains("PLAY_AUDIO") })
    }

    @Test
    fun failedStartEndsTheSessionAndRestoresAudio() {
        install("com.example.game")
        attach(2000, 4244)
        failStart = true
        // done blocks until the launch job finishes, so the checks below see its final state.
        shell.launchAppInVirtualDisplay("com.example.game", "Game").done()
        assertFalse(shell.shellState.value.virtualDisplayActive)
        // The last command unmutes the app, so a failed start does not leave it silent.
        assertEquals("appops set 'com.example.game' PLAY_AUDIO allow", commands.last())
    }
}
