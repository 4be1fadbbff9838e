/*
 * Checks the face logic in BeldazaFaceEngine and ThinkingScene without drawing anything. It covers
 * how status strings map to a FaceMode, how thinking scenes rotate, and that each mode samples to
 * its own frame and props over time. It also checks how pokes animate and return to rest. Frames
 * are compared whole by equality, or field by field through nums where floating-point drift after
 * a poke matters.
 */
package com.beldaza.phone.face

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class BeldazaFaceEngineTest {
    private val e = BeldazaFaceEngine

    /**
     * Lists an eye's numbers so that frames can be compared with a tolerance instead of exact
     * equality.
     */
    private fun FaceEyeState.nums() = listOf(cx, cy, w, h, pill, angle, sx, sy, topY, bottomY, topCurve, bottomCurve)

    private fun nums(f: FaceFrame) = f.left.nums() + f.right.nums() + listOf(f.headX, f.headY, f.headRotate, f.headScaleX, f.headScaleY)

    @Test
    fun statusMapsToModeByLabelGroup() {
        val groups = mapOf(
            FaceMode.THINKING to listOf("thinking", "Starting", "RUNNING"),
            FaceMode.STREAMING to listOf("streaming"),
            FaceMode.APPROVAL to listOf("waiting_input", "waiting_approval"),
            FaceMode.SUCCESS to listOf("success", "completed", "delighted"),
            FaceMode.ERROR to listOf("failed", "error"),
            FaceMode.WAITING to listOf("queued", "waiting"),
            FaceMode.RINGING to listOf("ringing"),
            FaceMode.TOOL to listOf("executing", "tool", "working"),
            FaceMode.IDLE to listOf("idle", "", "whatever"),
        )
        // The status string is the assertion message. "Starting" and "RUNNING" show matching
        // ignores case, and empty or unknown text falls back to IDLE.
        for ((mode, statuses) in groups) for (s in statuses) assertEquals(s, mode, e.mapBotStatusToMode(s))
        // Virtual display outranks a lost connection, which outranks the status; only idle listens.
        assertEquals(FaceMode.TOOL, e.mapBotStatusToMode("error", virtualMode = true, disconnected = true))
        // Running, disconnected and listening gives SLEEPY. An unknown status maps to IDLE and so
        // listens, while thinking stays THINKING.
        assertEquals(FaceMode.SLEEPY, e.mapBotStatusToMode("running", disconnected = true, listening = true))
        assertEquals(FaceMode.LISTENING, e.mapBotStatusToMode("bogus", listening = true))
        assertEquals(FaceMode.THINKING, e.mapBotStatusToMode("thinking", listening = true))
    }

    @Test
    fun scenesRotateDeterministicallyAndNeverRepeat() {
        for (current in ThinkingScene.entries) {
            // Seeds 0 to 19 must between them reach every other scene and never the current one. A
            // second pass must give the same picks, and a negative seed must still move away from
            // the current scene.
            val picked = (0 until 20).map { ThinkingScene.pickNext(current, it) }
            assertTrue(current !in picked)
            assertEquals(ThinkingScene.entries.toSet() - current, picked.toSet())
            assertEquals(picked, (0 until 20).map { ThinkingScene.pickNext(current, it) })
            assertTrue(ThinkingScene.pickNext(current, -7) != current)
        }
    }

    @Test
    fun everyModeHasItsOwnFaceAndAStillFrameIsStill() {
        // Sampled at 1500 ms with both flags on, all modes must give pairwise distinct frames, and
        // the boop variant must too.
        val frames = FaceMode.entries.map { e.sampleFace(it, 1500L, ThinkingScene.READING, true, true) }
        assertEquals(FaceMode.entries.size, frames.toSet().size)
        val boop = FaceMode.entries.map { e.sampleBoopFace(it, 1500L, ThinkingScene.READING, true) }
        assertEquals(FaceMode.entries.size, boop.toSet().size)
        for (mode in FaceMode.entries) {
            // With both flags off, the frame at 0 ms must equal the one at 5321 ms, so time has no
            // effect.
            assertEquals(mode.name, e.sampleFace(mode, 0L, ThinkingScene.IDEA, false, false), e.sampleFace(mode, 5321L, ThinkingScene.IDEA, false, false))
        }
        for (mode in listOf(FaceMode.IDLE, FaceMode.THINKING, FaceMode.SPEAKING, FaceMode.SLEEPY, FaceMode.ERROR)) {
            // These modes must move with both flags on: frames at 300 ms and 1100 ms differ.
            assertNotEquals(mode.name, e.sampleFace(mode, 300L, ThinkingScene.SEARCHING, true, true), e.sampleFace(mode, 1100L, ThinkingScene.SEARCHING, true, true))
        }
    }

    @Test
    fun thinkingScenesCarryTheirPropsAndCelebrationsSparkle() {
        fun prop(mode: FaceMode, scene: ThinkingScene, t: Long) = e.sampleFace(mode, t, scene, true, true).prop
        val book = prop(FaceMode.THINKING, ThinkingScene.READING, 2100L) as FaceProp.Book
        assertEquals(1, book.activeLine)
        assertEquals(0.5f, book.lineProgress, 0.01f)
        assertEquals(1f, book.alpha, 0f)
        // Props fade in at the scene's start and out at its end.
        assertEquals(0f, prop(FaceMode.THINKING, ThinkingScene.READING, 0L)!!.alpha, 0f)
        assertEquals(0f, prop(FaceMode.THINKING, ThinkingScene.SEARCHING, ThinkingScene.SEARCHING.durationMs)!!.alpha, 0f)
        assertTrue(prop(FaceMode.THINKING, ThinkingScene.SEARCHING, 1000L) is FaceProp.Loupe)
        // The idea sparks only after the pondering part.
        assertNull(prop(FaceMode.THINKING, ThinkingScene.IDEA, 500L))
        assertTrue(prop(FaceMode.THINKING, ThinkingScene.IDEA, 2000L) is FaceProp.Spark)
        // WAITING shows a prop at 0.7 alpha at the same time and scene.
        assertEquals(0.7f, prop(FaceMode.WAITING, ThinkingScene.READING, 2100L)!!.alpha, 0.001f)
        assertTrue(prop(FaceMode.SUCCESS, ThinkingScene.READING, 400L) is FaceProp.CelebrateSparks)
        assertTrue(prop(FaceMode.DELIGHTED, ThinkingScene.READING, 400L) is FaceProp.CelebrateSparks)
        assertNull(prop(FaceMode.IDLE, ThinkingScene.READING, 400L))
    }

    @Test
    fun pokesRiseAndSettleOverTheirDuration() {
        val base = e.sampleFace(FaceMode.IDLE, 0L, ThinkingScene.READING, false, true)
        for (poke in FacePoke.entries) {
            // At 0 ms a poke must leave the frame unchanged, and only WINK reports the wink flag.
            val (start, wink) = e.applyPoke(base, poke, 0L)
            assertEquals(poke == FacePoke.WINK, wink)
            assertEquals(poke.name, base, start)
            assertNotEquals(poke.name, base, e.applyPoke(base, poke, poke.durationMs / 2).first)
            val end = e.applyPoke(base, poke, poke.durationMs * 3).first
            // After three durations every number must be back at base within 1e-3. headRotate is
            // taken mod 360, so a poke that ends a full turn round still matches.
            for ((a, b) in nums(base).zip(nums(end.copy(headRotate = end.headRotate % 360f)))) assertEquals(poke.name, a, b, 1e-3f)
        }
        // A wink shuts the left eye only.
        val mid = e.applyPoke(base, FacePoke.WINK, FacePoke.WINK.durationMs / 2).first
        // 4.5 is the largest gap between the left eye's top and bottom that counts as shut.
        assertTrue(mid.left.bottomY - mid.left.topY <= 4.5f)
        assertEquals(base.right, mid.right)
    }
}
