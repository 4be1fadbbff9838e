/*
 * Serves three bots with different statuses from a RelayStandIn, pairs the engine with it and
 * launches MainActivity. It then screenshots the face stage in single-face mode and in 3x3 grid
 * mode. Shots are taken at different moments or for different bots, and all of them must differ
 * pairwise. This shows that each status draws differently and that the faces keep animating
 * between shots.
 */
package com.beldaza.phone.face

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.beldaza.phone.MainActivity
import com.beldaza.phone.PhoneTerminalEngine
import com.beldaza.phone.TerminalPrefs
import com.beldaza.phone.TestApp
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import relay.RelayStandIn

/** The launcher's faces follow each bot's relay status and keep moving (native graphics). */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
class LauncherFaceTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun singleFaceAndGridTilesDrawEachBotsStatus() {
        // Each bot's id, name and status are the same word, so focusing an id also selects that
        // status.
        val bots = listOf("idle", "thinking", "error").joinToString(",", "[", "]") {
            """{"id":"$it","name":"$it","color":"#2EC27E","status":"$it"}"""
        }
        val relay = RelayStandIn(bots).start()
        val context = ApplicationProvider.getApplicationContext<android.app.Application>()
        // Dismissing onboarding puts the launcher, not the setup flow, on screen.
        TerminalPrefs(context).apply { serverUrl = relay.url; onboardingDismissed = true }
        // The reset comes before get, so the engine used below is fetched after the prefs above
        // are written.
        TestApp.resetEngine()
        val engine = PhoneTerminalEngine.get(context)
        engine.refreshAccountPairing()
        fun <T> await(value: () -> T?): T {
            // Polls up to 300 times at 50 ms, about 15 s, and idles the main looper each round so
            // posted work runs. The return leaves await with the first non-null value.
            repeat(300) { value()?.let { return it }; Thread.sleep(50); shadowOf(Looper.getMainLooper()).idle() }
            error("timed out")
        }
        val code = await { engine.state.value.pairingCode }
        TestApp.confirmPairing(relay.url, code)
        // Waits until all three bots from the relay have arrived.
        await { engine.state.value.bots.takeIf { it.size == 3 } }
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        fun shot(afterMs: Long): Bitmap {
            TestApp.settle(compose, afterMs)
            lateinit var bitmap: Bitmap
            scenario.onActivity {
                val view = it.window.decorView
                // Draws the whole decor view into an offscreen bitmap at its current size; for
                // example, a 640-pixel-tall view is then cropped to 320 rows starting at row 106.
                val whole = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { b -> view.draw(Canvas(b)) }
                // The stage between the top pill and the bottom bar: only the faces draw there.
                bitmap = Bitmap.createBitmap(whole, 0, view.height / 6, view.width, view.height / 2)
            }
            return bitmap
        }
        engine.selectGridMode(LauncherGridMode.SINGLE)
        val faces = listOf("idle", "thinking", "error").flatMap { id ->
            engine.focusBot(id)
            // Shots at 800 ms and then 600 ms later give two frames per bot, six in all.
            listOf(shot(800), shot(600))
        }
        engine.selectGridMode(LauncherGridMode.GRID_3X3)
        val grid = listOf(shot(800), shot(600))
        val shots = faces + grid
        // Eight shots make 28 pairs; the message names the indices of any identical pair.
        for (i in shots.indices) for (j in i + 1 until shots.size) assertFalse("$i=$j", shots[i].sameAs(shots[j]))
        relay.shutdown()
    }
}
