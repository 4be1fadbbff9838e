/*
 * Drives InteractiveFacePhysics with fixed 16 ms steps. It checks that pet energy fades, and fades
 * slower when sleepy. It checks that accelerometer jolts and leans return a poke only once per
 * cooldown, and that the gaze follows a pointer or a sustained lean while blinks still happen.
 */
package com.beldaza.phone.face

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class InteractiveFacePhysicsTest {
    /**
     * The step count is truncated, so run(1f) takes 62 steps (0.992 s) and run(1.3f) takes 81;
     * each runs after every step, which lets a test catch short-lived values.
     */
    private fun InteractiveFacePhysics.run(seconds: Float, sleepy: Boolean = false, each: () -> Unit = {}) {
        repeat((seconds / 0.016f).toInt()) { step(0.016f, sleepy); each() }
    }

    @Test
    fun petEnergyDecaysAndSleepyDecaysSlower() {
        val awake = InteractiveFacePhysics().apply { petEnergy = 1f }
        val sleepy = InteractiveFacePhysics().apply { petEnergy = 1f }
        awake.run(1f)
        sleepy.run(1f, sleepy = true)
        // Awake energy loses about 0.45 in the first second and sleepy energy about 0.225, half
        // the rate.
        assertEquals(0.55f, awake.petEnergy, 0.02f)
        assertEquals(0.775f, sleepy.petEnergy, 0.02f)
        awake.run(3f)
        // The tolerance is zero, so energy must stop exactly at 0 and never go below it.
        assertEquals(0f, awake.petEnergy, 0f)
    }

    @Test
    fun joltsShakesAndLeansPokeOncePerCooldown() {
        val p = InteractiveFacePhysics()
        assertNull(p.onAccelerometer(0f, 9.81f, 0f))
        assertEquals(FacePoke.SHARP, p.onAccelerometer(0f, 17f, 0f))
        // A stronger jolt right after the first one is swallowed by the cooldown.
        assertNull(p.onAccelerometer(0f, 30f, 0f))
        p.run(1.3f)
        assertEquals(FacePoke.SPIN, p.onAccelerometer(0f, 30f, 0f))
        p.run(1.3f)
        // Tilting to one side pokes once; the lean must come back before it pokes again.
        val lean = (1..10).mapNotNull { p.onAccelerometer(-8f, 5.6f, 0f) }
        assertEquals(listOf(FacePoke.CURIOUS), lean)
        p.run(1.3f)
        assertNull(p.onAccelerometer(-8f, 5.6f, 0f))
        p.resetTilt()
        assertEquals(FacePoke.CURIOUS, (1..10).firstNotNullOfOrNull { p.onAccelerometer(8f, 5.6f, 0f) })
    }

    @Test
    fun gazeFollowsPointerOrLeanAndEyesBlink() {
        val p = InteractiveFacePhysics()
        p.touchActive = true
        // An x of 2 is out of range and ends as lookX 1, so the pointer target is clamped.
        p.setPointerNormalized(2f, -0.5f)
        p.run(0.5f)
        assertEquals(1f, p.lookX, 0.01f)
        assertEquals(-0.5f, p.lookY, 0.01f)
        var blinked = false
        val q = InteractiveFacePhysics()
        // Twenty identical readings give the lean time to count as sustained.
        repeat(20) { q.onAccelerometer(-9.81f, 0f, 0f) }
        q.run(6f) { if (q.blink > 0f) blinked = true }
        assertTrue(blinked)
        // Drift moves at most 0.55 each way; the full lean adds 0.8 toward the low side.
        assertTrue(q.lookX > 0.2f)
    }
}
