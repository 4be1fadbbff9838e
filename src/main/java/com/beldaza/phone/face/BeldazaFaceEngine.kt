/*
 * The face's expressions: samples each FaceMode as a FaceFrame in the 240-unit face box at a given
 * time (the mascot's eyes, or eyes to fit into a body silhouette), runs the thinking scenes with
 * their props, blends pokes over a frame and maps bot statuses to modes.
 */
package com.beldaza.phone.face

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.floor
import kotlin.math.min
import kotlin.math.sin

object BeldazaFaceEngine {
    /** A still face (animate = false) is sampled at this time, so its pose and prop are showing. */
    private const val STILL_MS = 900L

    /** Eye layout: the point between the eyes, half the eye spacing, eye size and roundness. */
    private class Layout(val cx: Float, val cy: Float, val halfSpacing: Float, val w: Float, val h: Float, val pill: Float)

    private val PHONE = Layout(120f, 118f, 44f, 50f, 68f, 0.62f)
    private val BODY = Layout(120f, 120f, 36f, 40f, 56f, 0.62f)
    // Boop eyes sit around the pivot applyBoopEyeFit scales about; the shape fits shift them.
    private val BOOP = Layout(132.4f, 116.03f, 27f, 30f, 40f, 1f)

    fun clamp(v: Float, lo: Float, hi: Float): Float = if (v < lo) lo else if (v > hi) hi else v

    fun lerp(a: Float, b: Float, t: Float): Float = a + (b - a) * t

    /** The mascot's face; the phone composition draws bigger, wider-set eyes with no body around them. */
    fun sampleFace(mode: FaceMode, timeMs: Long, scene: ThinkingScene, animate: Boolean, usePhoneComposition: Boolean): FaceFrame =
        sample(if (usePhoneComposition) PHONE else BODY, mode, if (animate) timeMs else STILL_MS, scene)

    /** Small round eyes for a body silhouette, before the shape's ShapeEyeFit. */
    fun sampleBoopFace(mode: FaceMode, timeMs: Long, scene: ThinkingScene, animate: Boolean): FaceFrame =
        sample(BOOP, mode, if (animate) timeMs else STILL_MS, scene)

    /**
     * Blends [poke] over [frame], rising and falling over its durationMs; the flag tells whether the
     * poke is a wink.
     */
    fun applyPoke(frame: FaceFrame, poke: FacePoke, timeMs: Long): Pair<FaceFrame, Boolean> {
        val p = clamp(timeMs.toFloat() / poke.durationMs, 0f, 1f)
        val env = sin(PI * p).toFloat()
        val f = when (poke) {
            FacePoke.WINK -> frame.copy(
                left = lids(frame.left, -1f, -1f, frame.left.bottomCurve, env),
                headRotate = frame.headRotate - 6f * env,
            )
            FacePoke.CURIOUS -> frame.copy(
                left = frame.left.scaled(1f - 0.1f * env),
                right = frame.right.scaled(1f + 0.18f * env),
                headX = frame.headX + 4f * env,
                headRotate = frame.headRotate + 9f * env,
            )
            FacePoke.HAPPY -> frame.copy(
                left = lids(frame.left, frame.left.topY, 0f, frame.left.h * 0.4f, env),
                right = lids(frame.right, frame.right.topY, 0f, frame.right.h * 0.4f, env),
                headY = frame.headY - 8f * abs(sin(2f * PI.toFloat() * p)),
            )
            FacePoke.SPIN -> frame.copy(
                headRotate = frame.headRotate + 360f * p * p * (3f - 2f * p),
                headScaleX = frame.headScaleX * (1f - 0.12f * env),
                headScaleY = frame.headScaleY * (1f - 0.12f * env),
            )
            FacePoke.SHARP -> frame.copy(
                left = lids(frame.left, -0.16f * frame.left.h, frame.left.bottomY, frame.left.bottomCurve, env)
                    .let { it.copy(angle = it.angle + 12f * env) },
                right = lids(frame.right, -0.16f * frame.right.h, frame.right.bottomY, frame.right.bottomCurve, env)
                    .let { it.copy(angle = it.angle - 12f * env) },
                headX = frame.headX + 3f * sin(8f * PI.toFloat() * p) * env,
            )
        }
        return f to (poke == FacePoke.WINK)
    }

    /**
     * A virtual display means the bot is operating an app (TOOL) and no connection means SLEEPY;
     * otherwise the status groups match the launcher's status labels, and an idle bot that can be
     * talked to listens.
     */
    fun mapBotStatusToMode(
        status: String,
        virtualMode: Boolean = false,
        disconnected: Boolean = false,
        listening: Boolean = false,
    ): FaceMode {
        if (virtualMode) return FaceMode.TOOL
        if (disconnected) return FaceMode.SLEEPY
        val mode = when (status.lowercase()) {
            "thinking", "starting", "running" -> FaceMode.THINKING
            "streaming" -> FaceMode.STREAMING
            "waiting_input", "waiting_approval" -> FaceMode.APPROVAL
            "success", "completed", "delighted" -> FaceMode.SUCCESS
            "failed", "error" -> FaceMode.ERROR
            "queued", "waiting" -> FaceMode.WAITING
            "ringing" -> FaceMode.RINGING
            "executing", "tool", "working" -> FaceMode.TOOL
            else -> FaceMode.IDLE
        }
        return if (mode == FaceMode.IDLE && listening) FaceMode.LISTENING else mode
    }

    private fun sample(l: Layout, mode: FaceMode, timeMs: Long, scene: ThinkingScene): FaceFrame {
        val s = timeMs / 1000f
        val breath = wave(s, 3.4f)
        return when (mode) {
            FaceMode.IDLE -> face(l, headY = 1.6f * breath)
            FaceMode.THINKING -> sceneFace(l, scene, timeMs)
            // Waiting plays the same scenes at rest: heavier lids and a fainter prop.
            FaceMode.WAITING -> sceneFace(l, scene, timeMs).let { f ->
                f.copy(
                    left = f.left.copy(topY = maxOf(f.left.topY, -0.36f * l.h)),
                    right = f.right.copy(topY = maxOf(f.right.topY, -0.36f * l.h)),
                    prop = f.prop?.let { it.withAlpha(it.alpha * 0.7f) },
                )
            }
            FaceMode.STREAMING -> {
                // Eyes run along a line and flick back, like following the text being written.
                val p = frac(s / 1.1f)
                val dx = if (p < 0.8f) lerp(-8f, 8f, p / 0.8f) else lerp(8f, -8f, (p - 0.8f) / 0.2f)
                face(l, dx = dx, dy = 2f, lidBottom = 0.16f, bottomCurve = 0.1f, headY = 1.2f * wave(s, 0.55f))
            }
            FaceMode.TOOL -> face(
                l, dy = 4f, lidTop = 0.22f, pill = 0.3f,
                headY = 2f * abs(sin(PI.toFloat() * s / 0.4f)), rotate = 1.5f * wave(s, 1.6f),
            )
            FaceMode.APPROVAL -> face(
                l, dy = -2f, sx = 1.06f, sy = 1.12f,
                headY = -2f + wave(s, 1.2f), rotate = 5f + 1.5f * wave(s, 2.4f),
            )
            FaceMode.LISTENING -> face(l, dy = -2f, sy = 1.06f, headY = 1.5f * wave(s, 1.6f), rotate = -4f)
            FaceMode.SUCCESS -> face(
                l, lidBottom = 0.5f, bottomCurve = 0.36f,
                headY = -3f * abs(sin(PI.toFloat() * s / 0.6f)),
                prop = FaceProp.CelebrateSparks(1f, frac(s / 1.6f)),
            )
            FaceMode.DELIGHTED -> face(
                l, sx = 1.08f, lidBottom = 0.52f, bottomCurve = 0.44f,
                headY = -6f * abs(sin(PI.toFloat() * s / 0.45f)), rotate = 4f * wave(s, 0.9f),
                scaleX = 1f + 0.03f * wave(s, 0.45f), scaleY = 1f - 0.03f * wave(s, 0.45f),
                prop = FaceProp.CelebrateSparks(1f, frac(s / 1.2f)),
            )
            // A startled shake that dies away, then a slump with sad, tilted eyes.
            FaceMode.ERROR -> face(
                l, sy = 0.92f, angle = -12f, lidTop = 0.3f,
                headX = 6f * sin(6f * PI.toFloat() * s) * exp(-2.2f * s), headY = 4f * (1f - exp(-3f * s)),
            )
            FaceMode.CURIOUS -> face(l, dx = 4f, dy = -3f, headY = breath, rotate = 8f).let {
                it.copy(left = it.left.scaled(0.88f), right = it.right.scaled(1.14f))
            }
            FaceMode.PONDER -> face(
                l, dx = -9f, dy = -10f, lidBottom = 0.2f, bottomCurve = 0.06f,
                headY = breath, rotate = -5f + 1.5f * wave(s, 4f),
            )
            FaceMode.SHARP -> face(l, sy = 0.92f, angle = 10f, lidTop = 0.34f, pill = 0.3f, scaleX = 1.03f, scaleY = 1.03f)
            FaceMode.SPEAKING -> face(
                l, sy = 1f + 0.07f * abs(sin(PI.toFloat() * s / 0.18f)), lidBottom = 0.12f, bottomCurve = 0.08f,
                headY = 1.4f * wave(s, 0.72f),
            )
            FaceMode.RINGING -> {
                // Rings for one second, rests for one.
                val gate = if (frac(s / 2f) < 0.5f) 1f else 0f
                face(l, sx = 1.1f, sy = 1.1f, headY = -2f * gate, rotate = gate * 7f * wave(s, 0.16f))
            }
            FaceMode.SLEEPY -> face(
                l, dy = 6f, lidTop = 0.56f + 0.08f * wave(s, 4f), topCurve = -0.06f,
                headY = 5f + 2f * wave(s, 4f), rotate = 4f * wave(s, 8f),
            )
            FaceMode.SHY -> face(
                l, dx = -8f, dy = 8f, sx = 0.9f, sy = 0.9f, lidBottom = 0.3f, bottomCurve = 0.16f,
                headX = -6f, headY = 2f + breath, rotate = -6f,
            )
            FaceMode.PEEK -> {
                // Slides in from the right edge, looks back toward the middle, slides out again.
                val amt = sin(PI.toFloat() * frac(s / 3f))
                face(l, dx = -8f, lidTop = 0.2f, headX = lerp(70f, 28f, amt), rotate = -8f * amt)
            }
            FaceMode.GREET -> face(
                l, lidBottom = 0.48f, bottomCurve = 0.34f, headY = -3f,
                rotate = 8f * wave(s, 0.7f) * exp(-s / 1.6f) + 2f * wave(s, 2.4f),
            )
        }
    }

    private fun sceneFace(l: Layout, scene: ThinkingScene, timeMs: Long): FaceFrame {
        val p = clamp(timeMs.toFloat() / scene.durationMs, 0f, 1f)
        // The prop fades in over the scene's first 300 ms and out over its last 300 ms.
        val fade = clamp(min(timeMs, scene.durationMs - timeMs) / 300f, 0f, 1f)
        val s = timeMs / 1000f
        return when (scene) {
            ThinkingScene.READING -> {
                // Three lines in turn; the eyes look down at the book and follow the line.
                val lines = p * 3f
                val line = min(2, lines.toInt())
                val lineProgress = if (lines >= 3f) 1f else frac(lines)
                face(
                    l, dx = lerp(-4f, 12f, lineProgress), dy = 10f, lidTop = 0.28f,
                    headY = 3f, rotate = 3f, prop = FaceProp.Book(fade, line, lineProgress),
                )
            }
            ThinkingScene.SEARCHING -> {
                // The loupe sweeps a figure eight below the eyes; the eyes follow it and the eye
                // on its side looks magnified.
                val a = 2f * PI.toFloat() * s / 1.8f
                val x = 120f + 48f * sin(a)
                val y = 156f + 14f * sin(2f * a)
                val side = (x - 120f) / 48f
                face(
                    l, dx = (x - 120f) * 0.2f, dy = (y - 120f) * 0.15f, rotate = side * 3f,
                    prop = FaceProp.Loupe(x, y, fade, 0.9f),
                ).let {
                    it.copy(
                        left = it.left.scaled(1f + 0.2f * maxOf(0f, -side)),
                        right = it.right.scaled(1f + 0.2f * maxOf(0f, side)),
                    )
                }
            }
            ThinkingScene.IDEA -> if (p < 0.55f) {
                // Pondering up and to the right, then the idea sparks there.
                face(l, dx = 8f, dy = -10f, lidBottom = 0.2f, bottomCurve = 0.05f, headY = wave(s, 1.4f), rotate = -4f)
            } else {
                val q = (p - 0.55f) / 0.45f
                val pop = sin(PI.toFloat() * 0.5f * min(1f, q * 2.5f))
                face(
                    l, dx = 10f, dy = -10f, sx = 1.1f, sy = 1.1f, headY = -4f * sin(PI.toFloat() * q),
                    prop = FaceProp.Spark(fade, 0.4f + 0.8f * pop),
                )
            }
        }
    }

    /** Both eyes with the same pose; offsets are in phone-layout units, lids and curves fractions of the eye height. */
    private fun face(
        l: Layout,
        dx: Float = 0f,
        dy: Float = 0f,
        sx: Float = 1f,
        sy: Float = 1f,
        angle: Float = 0f,
        lidTop: Float = 0f,
        lidBottom: Float = 0f,
        topCurve: Float = 0f,
        bottomCurve: Float = 0f,
        pill: Float = l.pill,
        headX: Float = 0f,
        headY: Float = 0f,
        rotate: Float = 0f,
        scaleX: Float = 1f,
        scaleY: Float = 1f,
        prop: FaceProp? = null,
    ): FaceFrame {
        fun eye(side: Int): FaceEyeState {
            val k = l.h / PHONE.h
            return FaceEyeState(
                cx = l.cx + side * l.halfSpacing + dx * k,
                cy = l.cy + dy * k,
                w = l.w,
                h = l.h,
                pill = pill,
                // The angle is the left eye's; the right eye mirrors it.
                angle = -side * angle,
                sx = sx,
                sy = sy,
                topY = if (lidTop > 0f) (lidTop - 0.5f) * l.h else -(l.h / 2f + 14f),
                bottomY = if (lidBottom > 0f) (0.5f - lidBottom) * l.h else l.h / 2f + 14f,
                topCurve = topCurve * l.h,
                bottomCurve = bottomCurve * l.h,
            )
        }
        return FaceFrame(eye(-1), eye(1), headX, headY, rotate, scaleX, scaleY, prop)
    }

    private fun lids(e: FaceEyeState, topY: Float, bottomY: Float, bottomCurve: Float, t: Float): FaceEyeState =
        e.copy(topY = lerp(e.topY, topY, t), bottomY = lerp(e.bottomY, bottomY, t), bottomCurve = lerp(e.bottomCurve, bottomCurve, t))

    private fun FaceEyeState.scaled(k: Float): FaceEyeState = copy(sx = sx * k, sy = sy * k)

    private fun wave(s: Float, periodS: Float): Float = sin(2f * PI.toFloat() * s / periodS)

    private fun frac(v: Float): Float = v - floor(v)
}
