/*
 * Renders faces with Robolectric's native graphics and checks the pixels. It covers
 * FullScreenBeldazaFace across modes and touches, a BotSilhouetteFace tile beside
 * BeldazaLivingAvatar, and a tile's thinking motion after a mode round trip. The choreographer is
 * paused with a 100 ms frame delay, so frames advance only when shot idles the main looper.
 * Haptics are read from the shadow of the default vibrator.
 */
package com.beldaza.phone.face

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.SystemClock
import android.os.VibratorManager
import android.view.MotionEvent
import android.view.View
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.beldaza.phone.BeldazaLivingAvatar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.annotation.GraphicsMode
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi", application = android.app.Application::class)
class FullScreenBeldazaFaceTest {
    @Before
    fun framesFollowTheTestClock() {
        // Faces ask for a frame after every frame: frames must wait for the test's clock.
        ShadowChoreographer.setPaused(true)
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(100))
    }

    private fun shot(view: View, afterMs: Long): Bitmap {
        // One frame per 100 ms step of the clock.
        repeat((afterMs / 100).toInt()) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)) }
        // An afterMs under 100 runs no frame, because of integer division, and draws whatever is
        // already laid out.
        return Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
    }

    @Test
    fun faceDrawsEachModeAnimatesAndAnswersTapsAndPetting() {
        val mode = mutableStateOf(FaceMode.IDLE)
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent { FullScreenBeldazaFace(FaceSurfaceTheme.OBSIDIAN, mode.value, Modifier.fillMaxSize()) }
        val view = activity.window.decorView
        fun shot(afterMs: Long) = shot(view, afterMs)
        // Counts pixels that are not black on every 4th column and row, so the count grows with
        // how much face is drawn.
        fun Bitmap.lit(xs: IntProgression = 0 until width step 4) = xs.sumOf { x -> (0 until height step 4).count { y -> getPixel(x, y) != android.graphics.Color.BLACK } }

        val idle = shot(200)
        // The looper clock accumulates, so idle is taken at 200 ms, idleLater at 800, thinking at
        // 2000, thinkingLater at 2900 and error at 3500.
        val idleLater = shot(600)
        assertTrue(idle.lit() > 100)
        mode.value = FaceMode.THINKING
        val thinking = shot(1200)
        val thinkingLater = shot(900)
        mode.value = FaceMode.ERROR
        val error = shot(600)
        val shots = listOf(idle, idleLater, thinking, thinkingLater, error)
        // All five shots must differ pairwise, so both a mode change and time passing within a
        // mode alter the picture. The message names the pair that matched.
        for (i in shots.indices) for (j in i + 1 until shots.size) assertFalse("$i=$j", shots[i].sameAs(shots[j]))

        val vibrator = shadowOf(activity.getSystemService(VibratorManager::class.java)!!.defaultVibrator)
        // No vibration yet, so a non-null value after the tap can only come from the tap.
        assertNull(vibrator.vibrationAttributesFromLastVibration)
        val t = SystemClock.uptimeMillis()
        // A 40 ms tap right of centre at mid height.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, view.width * 0.8f, view.height * 0.5f, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, view.width * 0.8f, view.height * 0.5f, 0))
        shot(100)
        val clickAttrs = vibrator.vibrationAttributesFromLastVibration
        assertNotNull(clickAttrs)

        // Stroking the upper half sideways pets the face: soft ticks once the energy builds up.
        val y = view.height * 0.3f
        val s = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(s, s, MotionEvent.ACTION_DOWN, 100f, y, 0))
        // Eight moves, 20 px and 30 ms apart, take x from 120 to 260. The looper is idled between
        // moves, so the face sees each one in time.
        for (i in 1..8) {
            view.dispatchTouchEvent(MotionEvent.obtain(s, s + i * 30L, MotionEvent.ACTION_MOVE, 100f + i * 20f, y, 0))
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(30))
        }
        view.dispatchTouchEvent(MotionEvent.obtain(s, s + 300, MotionEvent.ACTION_UP, 260f, y, 0))
        shot(100)
        // A different attributes object shows that a new vibration followed the tap's.
        assertNotSame(clickAttrs, vibrator.vibrationAttributesFromLastVibration)

        // A tap left of centre winks: halfway through, the left eye is shut.
        val w = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(w, w, MotionEvent.ACTION_DOWN, view.width * 0.2f, view.height * 0.5f, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(w, w + 40, MotionEvent.ACTION_UP, view.width * 0.2f, view.height * 0.5f, 0))
        val wink = shot(400)
        // 400 ms into the wink, the left half must have less than half the lit samples of the
        // right half.
        assertTrue(wink.lit(0 until view.width / 2 step 4) * 2 < wink.lit(view.width / 2 until view.width step 4))
    }

    @Test
    fun aTileFaceSitsInItsBodyAndTheBrandAvatarIsBlue() {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent {
            Row {
                // At mdpi 120 dp is 120 px, so the tile fills columns 0 to 119 and the avatar the
                // next 120.
                BotSilhouetteFace(BotAvatarShapes.resolveBotLook("#E5483D::shape_2009", "b1"), FaceMode.IDLE, Modifier.size(120.dp), animate = false)
                BeldazaLivingAvatar("happy", size = 120.dp)
            }
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        val view = activity.window.decorView
        val b = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
        // Counts each exact colour in a 120 × 120 block starting at column x0.
        fun colours(x0: Int) = (x0 until x0 + 120).flatMap { x -> (0 until 120).map { y -> b.getPixel(x, y) } }.groupingBy { it }.eachCount()
        val tile = colours(0)
        val avatar = colours(120)
        // More than 4000 of the 14400 tile pixels must be the body colour given in the look
        // string. The avatar must likewise show its blue, and both blocks need some white.
        assertTrue(tile.getOrDefault(0xFFE5483D.toInt(), 0) > 4000)
        assertTrue(avatar.getOrDefault(0xFF0D6EFD.toInt(), 0) > 4000)
        for (c in listOf(tile, avatar)) assertTrue(c.getOrDefault(android.graphics.Color.WHITE, 0) > 100)
        // For the main bot, an image URL look string must come back unchanged as imageData.
        assertEquals("https://x/a.png", BotAvatarShapes.resolveBotLook("https://x/a.png", "main", isMain = true).imageData)
    }

    @Test
    // The tile's clock reads System.nanoTime: instrumented, it follows the frames' test clock.
    @Config(instrumentedPackages = ["com.beldaza.phone.face"])
    fun aTileFaceThinksOnAfterItsModeComesBack() {
        val mode = mutableStateOf(FaceMode.THINKING)
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent { BotSilhouetteFace(BotAvatarShapes.resolveBotLook("#E5483D", "b1"), mode.value, Modifier.size(120.dp)) }
        val view = activity.window.decorView
        fun shot(afterMs: Long) = shot(view, afterMs)
        // Past the first scene, so the next one starts late on the clock.
        shot(5000)
        mode.value = FaceMode.IDLE
        shot(300)
        mode.value = FaceMode.THINKING
        // The shots are taken at 5600 ms and 6200 ms on the clock. They must differ, so the tile
        // keeps thinking after returning from IDLE.
        assertFalse(shot(300).sameAs(shot(600)))
    }
}
