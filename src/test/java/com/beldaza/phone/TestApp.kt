package com.beldaza.phone

import android.os.Looper
import androidx.compose.ui.test.junit4.ComposeTestRule
import com.beldaza.phone.setup.BuiltinShellController
import java.time.Duration
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.robolectric.Shadows.shadowOf

/** Test helpers: a fresh engine and shell controller per test (the app keeps one per process), and a bounded settle. */
object TestApp {
    fun resetEngine() {
        for (type in listOf(PhoneTerminalEngine::class.java, BuiltinShellController::class.java)) {
            type.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        }
    }

    /** The faces animate forever, so the clock is advanced by a fixed step instead of waiting for idle. */
    fun settle(compose: ComposeTestRule, millis: Long = 200) {
        compose.mainClock.autoAdvance = false
        repeat(3) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis / 3))
            compose.mainClock.advanceTimeBy(millis / 3)
        }
    }

    /** Work on the engine's background threads takes real time: settle until [value] gives an answer. */
    fun <T> waitFor(compose: ComposeTestRule, value: () -> T?): T {
        repeat(200) {
            settle(compose, 60)
            value()?.let { return it }
            Thread.sleep(50)
        }
        error("timed out")
    }

    /** The account owner's side of pairing: confirms on the relay stand-in the code the wizard shows. */
    fun confirmPairing(relayUrl: String, code: String) {
        val body = """{"code":"$code","accountLabel":"Ann"}""".toRequestBody("application/json".toMediaType())
        OkHttpClient().newCall(Request.Builder().url("$relayUrl/api/phone-terminal/pairing/confirm").post(body).build())
            .execute().use { check(it.isSuccessful) { "confirm answered ${it.code}" } }
    }
}
