/*
 * Drives MainActivity's home screen under Robolectric and the Compose test APIs: the bot grid and
 * its hub, theme and grid mode kept in TerminalPrefs, the grid size that follows how many bots are
 * busy, pinning and focusing, the apps tab, the talk button and the dream service. Every test
 * starts from a reset engine with onboarding dismissed. Tests that need bots pair with a local
 * relay through pairWithTenBots. The compose clock is paused, so only settle and await move the UI
 * forward, and tearDown closes every launched scenario.
 */
package com.beldaza.phone

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.Context
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.service.dreams.DreamService
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.TextView
import androidx.core.view.children
import java.time.Duration
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTouchInput
import androidx.core.view.WindowCompat
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.beldaza.phone.face.FaceSurfaceTheme
import com.beldaza.phone.face.LauncherGridMode
import kotlin.math.abs
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import relay.RelayStandIn

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1400dp-xxhdpi")
class LauncherHomeTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val prefs = TerminalPrefs(app)
    private var relay: RelayStandIn? = null

    @Before
    fun setUp() {
        TestApp.resetEngine()
        // With the clock paused, animations and delays move only when settle advances it.
        compose.mainClock.autoAdvance = false
        prefs.onboardingDismissed = true
        prefs.serverUrl = "http://127.0.0.1:9"
        prefs.deviceToken = "token"
        prefs.terminalId = "terminal"
    }

    @After
    fun tearDown() {
        relay?.shutdown()
        // A scenario left open keeps its compose root, which the next test's node lookups would see.
        scenarios.forEach { it.close() }
    }

    private val scenarios = mutableListOf<ActivityScenario<MainActivity>>()

    /**
     * Recorded so that tearDown can close it.
     */
    private fun launch(): ActivityScenario<MainActivity> =
        ActivityScenario.launch(MainActivity::class.java).also { scenarios += it; settle() }

    private fun settle() {
        // Moves the paused clock 600 ms and then waits for recomposition, so work scheduled within
        // that window has run before the next assertion.
        compose.mainClock.advanceTimeBy(600)
        compose.waitForIdle()
    }

    private fun SemanticsNodeInteraction.tap() {
        performClick()
        settle()
    }

    private fun text(t: String) = compose.onNodeWithText(t)

    /**
     * Polls on wall-clock time rather than the paused compose clock, every 20 ms for up to 15 s.
     * The timeout message carries the last state seen.
     */
    private fun await(what: String, cond: (TerminalUiState) -> Boolean) {
        val engine = PhoneTerminalEngine.get(app)
        val end = System.currentTimeMillis() + 15_000
        while (!cond(engine.state.value)) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what: ${engine.state.value}" }
            Thread.sleep(20)
        }
        settle()
    }

    /** Pairs with a relay stand-in holding the main bot and Bot1..Bot9, all idle. */
    private fun pairWithTenBots(): PhoneTerminalEngine {
        // A JSON array of ten bots: main flagged isMain, then b1..b9 named Bot1..Bot9.
        val bots = listOf("""{"id":"main","name":"Beldaza","color":"#3D7BFF","isMain":true,"status":"idle"}""") +
            (1..9).map { """{"id":"b$it","name":"Bot$it","color":"#2EC27E","status":"idle"}""" }
        val relay = RelayStandIn(bots.joinToString(",", "[", "]")).start().also { relay = it }
        prefs.serverUrl = relay.url
        // With the pairing cleared, refreshAccountPairing fetches a code, which
        // TestApp.confirmPairing then confirms against the relay.
        prefs.clearPairing()
        val engine = PhoneTerminalEngine.get(app)
        engine.refreshAccountPairing()
        await("pairing code") { it.pairingCode != null }
        TestApp.confirmPairing(relay.url, engine.state.value.pairingCode!!)
        await("bots") { it.connected && it.bots.size == 10 }
        return engine
    }

    private fun lightBars(scenario: ActivityScenario<MainActivity>): Boolean {
        var light = false
        // onActivity runs on the main thread; the local variable carries the flag out.
        scenario.onActivity { light = WindowCompat.getInsetsController(it.window, it.window.decorView).isAppearanceLightStatusBars }
        return light
    }

    @Test
    fun homeShowsTheDefaultMainBotAndItsHub() {
        launch()
        // The main bot's guide label opens the hub, showing the appearance-and-grid section.
        text("Beldaza · 引导").tap()
        text("外观与宫格").assertExists()
        text("Beldaza").assertExists()
        // The wizard entry leaves the home screen, so the guide label disappears.
        text("设置向导 · 1/4").tap()
        text("Beldaza · 引导").assertDoesNotExist()
    }

    @Test
    fun themeAndGridModeCycleAndPickChangeTheScreenAndSurviveARestart() {
        val scenario = launch()
        text("1×1").tap()
        text("2×2").assertExists()
        // The clickable beside the 2×2 label switches to a theme with light status bars; cobalt
        // later makes them dark.
        compose.onNode(hasClickAction() and hasAnySibling(hasText("2×2"))).tap()
        assertEquals(true, lightBars(scenario))
        text("Beldaza · 引导").tap()
        text("钴蓝").tap()
        assertEquals(false, lightBars(scenario))
        text("骨白").tap()
        text("单屏").tap()
        assertEquals(FaceSurfaceTheme.CERAMIC to LauncherGridMode.SINGLE, prefs.faceTheme to prefs.gridMode)

        // A fresh engine and a recreated activity still show single mode and light bars, so both
        // come from prefs.
        TestApp.resetEngine()
        scenario.recreate()
        settle()
        text("单").assertExists()
        assertEquals(true, lightBars(scenario))
    }

    @Test
    fun autoStageFollowsTheBusyCount_activityAndStandbyShowTheEngineState() {
        val engine = pairWithTenBots()
        launch()
        text("1×1").assertExists()
        var busy = 0
        // Each call raises the expected busy count by one, then waits for exactly that many busy
        // bots and no dispatch in flight.
        fun dispatch(vararg ids: String) = ids.forEach { id ->
            engine.dispatchCommand(id, "task-$id")
            busy++
            await("busy $busy") { s -> s.bots.count { it.isBusy } == busy && !s.dispatchBusy }
        }
        dispatch("b1")
        // One busy bot keeps the grid at 1×1; two and four give 2×2, and five give 3×3.
        text("1×1").assertExists()
        compose.onNode(hasText("Bot1") and hasText("task-b1")).assertExists()
        dispatch("b2")
        text("2×2").assertExists()
        text("2 个 Bot 在忙").assertExists()
        dispatch("b3", "b4")
        text("2×2").assertExists()
        dispatch("b5")
        text("3×3").assertExists()
        // Nine tiles: the busy bots, then the main bot, then the rest in relay order.
        text("Beldaza").assertExists()
        // Five busy bots, the main bot and Bot6..Bot8 fill the nine tiles, so Bot9 is left out.
        text("Bot8").assertExists()
        text("Bot9").assertDoesNotExist()

        // The busy summary opens the hub, and its activity tab lists the dispatched task.
        text("5 个 Bot 在忙").tap()
        text("动态").tap()
        compose.onNode(hasScrollAction() and hasText("task-b1")).assertExists()
        text("外观与宫格").tap()
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("待机时钟"))
        text("待机时钟").tap()
        // Standby shows its own busy line, and tapping it returns to the home summary.
        text("5 个 Bot 正在干活").tap()
        text("5 个 Bot 在忙").assertExists()
    }

    @Test
    fun pinsOrderTheGridUpToNine_tileTapFocusesInSingleMode() {
        val engine = pairWithTenBots()
        launch()
        text("Beldaza · 引导").tap()
        text("3×3").tap()
        // The hub lists the bots; the pin label on Bot9's row is the one level with its name.
        val y = text("Bot9").fetchSemanticsNode().boundsInRoot.center.y
        val labels = compose.onAllNodes(hasText("置顶"))
        val row = labels.fetchSemanticsNodes().indexOfFirst { abs(it.boundsInRoot.center.y - y) < 2f }
        labels[row].tap()
        // The corner tap closes the hub. With Bot9 pinned it takes a tile, and Bot8, the last
        // unpinned bot, drops out.
        compose.onRoot().performTouchInput { click(Offset(20f, 20f)) }
        settle()
        text("Bot9").assertExists()
        text("Bot8").assertDoesNotExist()

        (1..8).forEach { engine.togglePinBot("b$it") }
        engine.togglePinBot("main")
        settle()
        assertEquals(listOf("b9") + (1..8).map { "b$it" }, prefs.pinnedBotIds)
        text("Beldaza").assertDoesNotExist()

        // Tapping a tile focuses that bot and switches to single mode; both are stored in prefs.
        text("Bot3").tap()
        text("单").assertExists()
        text("Bot3").assertExists()
        assertEquals("b3" to LauncherGridMode.SINGLE, prefs.focusedBotId to prefs.gridMode)
    }

    @Test
    fun hubOpensByHandle_appsTabListsLauncherAppsAndTapStartsOne() {
        // An app with a launcher intent filter gives the apps tab one entry.
        val pm = shadowOf(app.packageManager)
        val maps = ComponentName("com.example.maps", "com.example.maps.Main")
        pm.installPackage(PackageInfo().apply {
            packageName = maps.packageName
            applicationInfo = ApplicationInfo().apply { packageName = maps.packageName; nonLocalizedLabel = "Maps" }
        })
        // A bitmap icon is used as it is; drawing a drawable on the loader's IO thread is flaky under Robolectric.
        val icon = android.graphics.Bitmap.createBitmap(48, 48, android.graphics.Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
        pm.setApplicationIcon(maps.packageName, BitmapDrawable(app.resources, icon))
        pm.addActivityIfNotPresent(maps)
        pm.addIntentFilterForActivity(maps, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })

        launch()
        // The handle is the lowest clickable on the home screen.
        val clickables = compose.onAllNodes(hasClickAction())
        // Picks the clickable whose bounds reach lowest on the screen.
        clickables[clickables.fetchSemanticsNodes().withIndex().maxBy { it.value.boundsInRoot.bottom }.index].tap()
        text("外观与宫格").assertExists()
        text("动态").tap()
        text("还没有动态").assertExists()
        text("应用").tap()
        // The app list loads asynchronously, so each poll steps the paused clock by one frame.
        compose.waitUntil(15_000) {
            compose.mainClock.advanceTimeByFrame()
            compose.onAllNodesWithContentDescription("Maps").fetchSemanticsNodes().isNotEmpty()
        }
        text("Maps").tap()
        assertEquals(maps, shadowOf(app).nextStartedActivity.component)
        // A long press closes the hub and hands the app to the shell helper, which is not attached here.
        text("Maps").performTouchInput { longClick() }
        // The reason string is the engine's report that the helper is not attached.
        await("helper call") { it.shellState.reason == "外壳助手未连接" }
        text("应用").assertDoesNotExist()
    }

    @Test
    fun slidingUpOffTheTalkButtonCancelsWithoutOpeningTheHub() {
        // Granting the audio permission lets holding the talk button start a voice hold.
        shadowOf(app).grantPermissions(android.Manifest.permission.RECORD_AUDIO)
        launch()
        // Drags 300 px upward in five steps without lifting.
        text("按住说话").performTouchInput {
            down(center)
            repeat(5) { moveBy(Offset(0f, -60f)) }
        }
        settle()
        text("外观与宫格").assertDoesNotExist()
        compose.onRoot().performTouchInput { up() }
        // Lifting after that drag cancels the hold, leaving the voice state inactive.
        await("cancelled hold") { !it.voiceState.active }
    }

    @Test
    fun screensaverShowsClockAndEngineStatus() {
        // The dream service is created without a dream manager, so its window is built and
        // attached by hand.
        val dream = Robolectric.buildService(BeldazaDreamService::class.java).create().get()
        // The system attaches a window before the dream starts; Robolectric has no dream manager.
        val window = Class.forName("com.android.internal.policy.PhoneWindow").getConstructor(Context::class.java)
            .newInstance(dream) as Window
        window.setWindowManager(dream.getSystemService(WindowManager::class.java), null, "dream")
        window.windowManager.addView(window.decorView, window.attributes)
        // Puts the window into DreamService's private field by reflection so the service draws
        // into it.
        DreamService::class.java.getDeclaredField("mWindow").apply { isAccessible = true }.set(dream, window)
        dream.onAttachedToWindow()
        dream.onDreamingStarted()
        // Runs 1.5 s of main-looper work so the clock and status get posted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500))
        fun texts(v: View): List<String> =
            if (v is TextView) listOf(v.text.toString()) else (v as? ViewGroup)?.children?.flatMap(::texts)?.toList().orEmpty()
        // The expected texts are the current clock, then the waiting-for-connection status,
        // because the relay in prefs is a closed loopback port.
        assertEquals(listOf(formatNowClock(), "等待连接"), texts(window.decorView))
        dream.onDreamingStopped()
    }
}
