/*
 * Launches MainActivity under Robolectric with prefs pointing at a local relay, and walks the
 * pairing card through Compose. The test refreshes the QR, checks the six-digit code and its QR
 * URL, and taps the spaced code to copy it. It then confirms the code as the owner, waits for bots
 * and skips to the launcher. Waits advance both the main looper and the Compose clock through
 * TestApp.settle.
 */
package com.beldaza.phone

import android.app.Application
import android.content.ClipboardManager
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import relay.RelayStandIn

/** J2 from the app's start: the wizard's pairing card against the relay stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class WizardPairingTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * JUnit builds a new instance for each test, so each test gets its own relay, and tearDown
     * shuts it.
     */
    private val relay = RelayStandIn(File("stubs/relay/bots.json").readText()).start()

    @After
    fun tearDown() = relay.shutdown()

    /**
     * Each wait step advances the looper and the Compose clock, so the UI keeps up with engine
     * state. One more settle at the end lets the screen redraw with the final state.
     */
    private fun settleUntil(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            TestApp.settle(compose, 60)
        }
        TestApp.settle(compose)
    }

    @Test
    fun wizardShowsRelayCodeAndQr_tapCopies_ownerConfirmPairs_launcherShowsRelayBots() {
        // The URL is written before the engine is reset and the activity launched, so the engine
        // created at launch sees this relay.
        TerminalPrefs(app).serverUrl = relay.url
        TestApp.resetEngine()
        ActivityScenario.launch(MainActivity::class.java)
        TestApp.settle(compose)
        val engine = PhoneTerminalEngine.get(app)
        compose.onNodeWithText("刷新二维码").performClick()
        settleUntil("pairing code") { engine.state.value.pairingCode != null }
        val code = engine.state.value.pairingCode!!
        assertTrue(code.matches(Regex("\\d{6}")))
        assertEquals("${relay.url}/pair?code=$code", engine.state.value.pairingQrUrl)
        // The code is shown split into two groups of three, so 123456 appears as "123 456".
        // Tapping it must copy the six digits without the space.
        compose.onNodeWithText("${code.take(3)} ${code.drop(3)}").performClick()
        assertEquals(code, app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text)

        TestApp.confirmPairing(relay.url, code)
        settleUntil("bots") { engine.state.value.bots.isNotEmpty() }
        val prefs = TerminalPrefs(app)
        assertTrue(prefs.isPaired)
        assertEquals("Ann", prefs.accountLabel)
        // Once paired, the account step is expected to be gone and the terminal service started.
        compose.onNodeWithText("连接你的 Beldaza 账号").assertDoesNotExist()
        assertEquals(PhoneTerminalService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        compose.onNodeWithText("跳过").performClick()
        TestApp.settle(compose)
        // The launcher home now shows the relay's busy bot.
        compose.onAllNodesWithText("Ledger", useUnmergedTree = true).onFirst().assertExists()
    }
}
