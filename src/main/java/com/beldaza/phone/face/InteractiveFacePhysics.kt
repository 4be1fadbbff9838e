/*
 * Per-face motion state the full-screen face steps every frame: idle gaze drift, blinking, petting
 * energy, pointer gaze while touched, and tilt from the accelerometer, which also turns leans, jolts
 * and shakes into pokes (one per cooldown).
 */
package com.beldaza.phone.face

import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.sqrt
import kotlin.random.Random

class InteractiveFacePhysics {
    var touchActive = false
    var lastDragX: Float? = null
    var petEnergy = 0f

    /** Blink progress 0..1; 0 between blinks. */
    var blink = 0f
        private set
    var lookX = 0f
        private set
    var lookY = 0f
        private set

    private var pointerX = 0f
    private var pointerY = 0f
    private var tiltX = 0f
    private var leaning = false
    private var clockS = 0f
    private var lastPokeS = -POKE_COOLDOWN_S
    private var driftX = 0f
    private var driftY = 0f
    private var driftTimerS = 1.5f
    private var blinkTimerS = 2.5f

    /** Reads one accelerometer sample (m/s²); returns a poke for a shake, jolt or new lean, else null. */
    fun onAccelerometer(x: Float, y: Float, z: Float): FacePoke? {
        // Gravity along the screen's x axis leans the face toward the lower side.
        tiltX = BeldazaFaceEngine.lerp(tiltX, BeldazaFaceEngine.clamp(-x / G, -1f, 1f), 0.25f)
        val jolt = abs(sqrt(x * x + y * y + z * z) - G)
        if (abs(tiltX) < 0.3f) leaning = false
        if (clockS - lastPokeS < POKE_COOLDOWN_S) return null
        val poke = when {
            jolt > 14f -> FacePoke.SPIN
            jolt > 6f -> FacePoke.SHARP
            abs(tiltX) > 0.55f && !leaning -> FacePoke.CURIOUS.also { leaning = true }
            else -> null
        }
        if (poke != null) lastPokeS = clockS
        return poke
    }

    fun resetTilt() {
        tiltX = 0f
        leaning = false
    }

    fun setPointerNormalized(x: Float, y: Float) {
        pointerX = BeldazaFaceEngine.clamp(x, -1f, 1f)
        pointerY = BeldazaFaceEngine.clamp(y, -1f, 1f)
    }

    /** Advances [dt] seconds; a sleepy face drifts, blinks and calms down at half speed. */
    fun step(dt: Float, sleepy: Boolean) {
        clockS += dt
        val d = if (sleepy) dt * 0.5f else dt
        petEnergy = maxOf(0f, petEnergy - d * 0.45f)

        if (blink > 0f) {
            blink += d / 0.22f
            if (blink >= 1f) blink = 0f
        } else {
            blinkTimerS -= d
            if (blinkTimerS <= 0f) {
                blink = 0.001f
                blinkTimerS = 2.2f + Random.nextFloat() * 3f
            }
        }

        driftTimerS -= d
        if (driftTimerS <= 0f) {
            // Every other glance or so returns to the centre.
            val away = Random.nextFloat() < 0.6f
            driftX = if (away) Random.nextFloat() * 1.1f - 0.55f else 0f
            driftY = if (away) Random.nextFloat() * 0.6f - 0.3f else 0f
            driftTimerS = 1.6f + Random.nextFloat() * 2.6f
        }
        val tx = if (touchActive) pointerX else BeldazaFaceEngine.clamp(driftX + tiltX * 0.8f, -1f, 1f)
        val ty = if (touchActive) pointerY else driftY
        val k = 1f - exp(-d * if (touchActive) 14f else 3f)
        lookX += (tx - lookX) * k
        lookY += (ty - lookY) * k
    }

    private companion object {
        const val G = 9.81f
        const val POKE_COOLDOWN_S = 1.2f
    }
}
