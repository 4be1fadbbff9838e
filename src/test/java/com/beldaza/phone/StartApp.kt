package com.beldaza.phone

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import relay.RelayStandIn

/**
 * The README's start command: starts the relay stand-in on loopback, launches MainActivity the way
 * Android does (Robolectric as the host), asks for a pairing code, and for each screen writes a PNG under target/ and prints
 * its texts: the wizard with the relay's pairing code and QR, then (after the owner confirms the
 * code and the wizard is skipped) the launcher home with the relay's bots.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class StartApp {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun start() {
        val relay = RelayStandIn(File("stubs/relay/bots.json").readText()).start()
        TerminalPrefs(ApplicationProvider.getApplicationContext()).serverUrl = relay.url
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        val engine = PhoneTerminalEngine.get(ApplicationProvider.getApplicationContext())
        TestApp.settle(compose)
        compose.onNodeWithText("刷新二维码").performClick()
        val code = TestApp.waitFor(compose) { engine.state.value.pairingCode }
        show(scenario, "start")
        TestApp.confirmPairing(relay.url, code)
        TestApp.waitFor(compose) { engine.state.value.bots.takeIf { it.isNotEmpty() } }
        compose.onNodeWithText("跳过").performClick()
        show(scenario, "home")
        relay.shutdown()
    }

    private fun show(scenario: ActivityScenario<MainActivity>, name: String) {
        TestApp.settle(compose, 600)
        scenario.onActivity { activity: Activity ->
            val view = activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            File("target/$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        println("Screen texts (target/$name.png):")
        texts(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode()).forEach { println("  $it") }
    }

    private fun texts(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            node.children.flatMap(::texts)
}
