/*
 * Draws an animated robot face on a Compose Canvas, either the full-screen companion that reacts
 * to taps, drags and device tilt, or a smaller face inside its body silhouette. In the full-screen
 * face, a frame-clock loop advances shared state: the frame timestamp, mode and scene start times,
 * the active poke and the physics object. The Canvas reads that state on every redraw and asks
 * BeldazaFaceEngine for a face frame. It then layers gaze, blink and audio tweaks from the physics
 * onto that frame and draws two eye shapes plus an optional prop through nested transforms in a
 * 240-unit face box. Gesture and sensor callbacks only write to the physics object and the poke
 * state, which the next frame picks up.
 */
package com.beldaza.phone.face

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathOperation
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import kotlin.math.PI
import kotlin.math.absoluteValue
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.random.Random

/** Full-screen companion mascot; an optional non-mascot [look] draws the flat bot body colors. */
@Composable
fun FullScreenBeldazaFace(
    theme: FaceSurfaceTheme,
    mode: FaceMode,
    modifier: Modifier = Modifier,
    look: ResolvedBotLook? = null,
    faceSize: Float = 1f,
    verticalOffset: Float = 0.46f,
    audioLevel: Float = 0f,
    interactive: Boolean = true,
    sensorEnabled: Boolean = true,
    onPokeFeedback: ((FacePoke) -> Unit)? = null,
) {
    val context = LocalContext.current
    // Keyed on context so the haptics helper is rebuilt only if the composition's context changes;
    // the tap, drag and sensor callbacks all share this one instance.
    val haptics = remember(context) { SoftHaptics(context) }
    // Zero means no frame has been seen yet; the frame loop replaces it with the first frame time,
    // so mode time counts from the first drawn frame.
    var modeStartNs by remember { mutableLongStateOf(0L) }
    var lastMode by remember { mutableStateOf(mode) }
    // The thinking scene is only advanced while the mode is THINKING or WAITING, but it keeps its
    // value across other modes.
    var currentScene by remember { mutableStateOf(ThinkingScene.READING) }
    var sceneStartNs by remember { mutableLongStateOf(0L) }
    // Random start so separate instances begin their scene sequence from different seeds; each
    // scene change increments it before calling pickNext.
    var sceneSeed by remember { mutableIntStateOf(Random.nextInt(1000)) }

    // One physics object lives for the whole composition and is written from the sensor, tap and
    // drag callbacks as well as stepped by the frame loop.
    val physics = remember { InteractiveFacePhysics() }
    // Null when no poke is playing; set by a tap or by a tilt poke from the physics, and cleared
    // by the frame loop once the poke's duration has passed.
    var activePoke by remember { mutableStateOf<FacePoke?>(null) }
    var pokeStartNs by remember { mutableLongStateOf(0L) }
    var pokeCycleIdx by remember { mutableIntStateOf(0) }
    // Timestamp of the latest frame from withFrameNanos; callbacks stamp pokes and mode changes
    // with it so all timing shares one clock, and reading it in the Canvas makes the drawing
    // redraw every frame.
    var frameClockNs by remember { mutableLongStateOf(0L) }

    // The effect only exists while both flags are true; when either turns false it leaves
    // composition and its onDispose unregisters the sensor.
    if (sensorEnabled && interactive) {
        DisposableEffect(context) {
            val sm = context.getSystemService(Context.SENSOR_SERVICE) as? SensorManager
            val accel = sm?.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
            val listener = object : SensorEventListener {
                override fun onSensorChanged(event: SensorEvent) {
                    // The physics decides from the three accelerometer axes whether the tilt
                    // counts as a poke; a null result returns early so ordinary readings cause no
                    // haptic click.
                    val poke = physics.onAccelerometer(event.values[0], event.values[1], event.values[2]) ?: return
                    activePoke = poke
                    pokeStartNs = frameClockNs
                    haptics.click()
                }

                override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) = Unit
            }
            // Devices without a sensor service or an accelerometer simply get no tilt input; the
            // listener is still built, and unregistering it in onDispose is harmless.
            if (sm != null && accel != null) {
                sm.registerListener(listener, accel, SensorManager.SENSOR_DELAY_UI)
            }
            // Resetting tilt on dispose keeps a stale lean from carrying over if the sensor effect
            // is later recreated.
            onDispose {
                sm?.unregisterListener(listener)
                physics.resetTilt()
            }
        }
    }

    /**
     * Mode-transition bookkeeping. Reacts to [mode] changes only, not to the
     * per-frame clock.
     */
    LaunchedEffect(mode) {
        // lastMode starts equal to the first mode, so the first launch of this effect does
        // nothing; only real changes restart the mode clock.
        if (mode != lastMode) {
            lastMode = mode
            // Stamped with the last frame time rather than the system clock, so the Canvas
            // subtraction frameNs minus modeStartNs starts at zero on the next frame.
            modeStartNs = frameClockNs
            // Entering a thinking or waiting mode always starts a fresh scene, rather than
            // resuming a half-played one.
            if (mode == FaceMode.THINKING || mode == FaceMode.WAITING) {
                sceneSeed++
                currentScene = ThinkingScene.pickNext(currentScene, sceneSeed)
                sceneStartNs = frameClockNs
            }
        }
    }

    // Lets the once-started frame loop see the newest mode without being restarted on each mode
    // change.
    val latestMode by rememberUpdatedState(mode)

    /**
     * Frame loop. Keyed on Unit so it starts exactly once for the lifetime
     * of the composable; reads the current mode through [latestMode].
     */
    LaunchedEffect(Unit) {
        // Zero marks the first frame, for which dt falls back to 0.016 s since there is no
        // previous frame.
        var lastNs = 0L
        while (true) {
            withFrameNanos { t ->
                val frameMode = latestMode
                // Seeds the mode and scene clocks on the first frame; afterwards only mode changes
                // and scene swaps move them.
                if (modeStartNs == 0L) modeStartNs = t
                if (sceneStartNs == 0L) sceneStartNs = t
                // Delta time in seconds, capped at 0.05: frames 16.7 ms apart give 0.0167, while a
                // 200 ms stall is clamped to 0.05 so the physics step never jumps far.
                val dt = if (lastNs == 0L) 0.016f else min(0.05f, (t - lastNs).toFloat() / 1_000_000_000f)
                lastNs = t
                // Publishing the frame time here is what triggers the Canvas to redraw and gives
                // callbacks a current timestamp.
                frameClockNs = t

                // Scenes rotate on their own only in thinking or waiting modes; other modes leave
                // currentScene alone.
                if (frameMode == FaceMode.THINKING || frameMode == FaceMode.WAITING) {
                    val sceneElapsedMs = (t - sceneStartNs) / 1_000_000L
                    // Once the current scene has run its durationMs, the seed is bumped and
                    // pickNext chooses the following scene from the previous one and that seed;
                    // the scene clock then restarts at this frame.
                    if (sceneElapsedMs >= currentScene.durationMs) {
                        sceneSeed++
                        currentScene = ThinkingScene.pickNext(currentScene, sceneSeed)
                        sceneStartNs = t
                    }
                }

                // Copied to a local so the duration check and the clear act on the same poke even
                // if a callback sets a new one.
                val poke = activePoke
                if (poke != null) {
                    val pokeElapsedMs = (t - pokeStartNs) / 1_000_000L
                    if (pokeElapsedMs >= poke.durationMs) activePoke = null
                }
                // Physics advances once per frame with the clamped dt; SLEEPY mode is passed as a
                // flag to the step.
                physics.step(dt, frameMode == FaceMode.SLEEPY)
            }
        }
    }

    // A non-interactive face gets an empty modifier, so no tap or drag handlers are attached at
    // all.
    val gestures = if (!interactive) {
        Modifier
    } else {
        Modifier
            .pointerInput(Unit) {
                detectTapGestures { offset ->
                    val nx = (offset.x / size.width.coerceAtLeast(1)) * 2f - 1f
                    val ny = (offset.y / size.height.coerceAtLeast(1)) * 2f - 1f
                    // A tap in the middle band (|ny| < 0.35) left of center gives WINK, right of
                    // center gives CURIOUS; anywhere else cycles through all FacePoke entries in
                    // order. Example: nx=-0.5, ny=0 gives WINK.
                    val poke = when {
                        ny.absoluteValue < 0.35f && nx < -0.05f -> FacePoke.WINK
                        ny.absoluteValue < 0.35f && nx > 0.05f -> FacePoke.CURIOUS
                        else -> FacePoke.entries[pokeCycleIdx % FacePoke.entries.size]
                    }
                    // The counter grows on every tap, including side taps, so the cycle position
                    // skips ahead after a wink or curious tap.
                    pokeCycleIdx++
                    activePoke = poke
                    pokeStartNs = frameClockNs
                    haptics.click()
                    onPokeFeedback?.invoke(poke)
                }
            }
            .pointerInput(Unit) {
                // Local to this pointerInput block, so haptic throttling for drags survives across
                // drags but resets if the modifier is recreated.
                var lastHapticAt = 0L
                detectDragGestures(
                    onDragStart = { offset ->
                        physics.touchActive = true
                        physics.setPointerNormalized(
                            (offset.x / size.width.coerceAtLeast(1)) * 2f - 1f,
                            (offset.y / size.height.coerceAtLeast(1)) * 2f - 1f,
                        )
                    },
                    onDragEnd = {
                        physics.touchActive = false
                        physics.lastDragX = null
                    },
                    onDragCancel = {
                        physics.touchActive = false
                        physics.lastDragX = null
                    },
                    onDrag = { change, _ ->
                        val tx = (change.position.x / size.width.coerceAtLeast(1)) * 2f - 1f
                        val ty = (change.position.y / size.height.coerceAtLeast(1)) * 2f - 1f
                        physics.setPointerNormalized(tx, ty)
                        val inPetZone = ty < -0.05f
                        val lastX = physics.lastDragX
                        if (inPetZone && lastX != null) {
                            // Petting only counts horizontal strokes in the upper half (ty <
                            // -0.05) and needs a previous x from this drag; lastDragX is cleared
                            // on drag end or cancel so a new drag never measures a jump from the
                            // old one.
                            val dx = (tx - lastX).absoluteValue
                            // Tiny jitters under 0.015 and jumps above 0.45 of normalized width
                            // are ignored, so only steady strokes add energy.
                            if (dx >= 0.015f && dx <= 0.45f) {
                                // Each counted move adds 2.8 times its distance, capped at 1.5.
                                // Example: dx=0.1 adds 0.28, so two such strokes from zero reach
                                // 0.56.
                                physics.petEnergy = minOf(1.5f, physics.petEnergy + dx * 2.8f)
                                val nowMs = System.currentTimeMillis()
                                // Haptic ticks start only once energy passes 0.35 and are spaced
                                // at least 170 ms apart by wall-clock time.
                                if (physics.petEnergy > 0.35f && nowMs - lastHapticAt > 170L) {
                                    lastHapticAt = nowMs
                                    haptics.tick()
                                }
                            }
                        }
                        physics.lastDragX = tx
                    },
                )
            }
    }

    // The caller's modifier comes first and the gesture modifiers are chained after it.
    Box(
        modifier = modifier.then(gestures),
        contentAlignment = Alignment.TopStart,
    ) {
        Canvas(Modifier.fillMaxSize()) {
            // One read of the frame clock per draw keeps mode, scene and poke times consistent
            // with each other.
            val frameNs = frameClockNs
            // Guards against the start times being newer than or equal to the frame time, which
            // would otherwise give zero or negative elapsed time.
            val modeTimeMs = if (frameNs > modeStartNs) (frameNs - modeStartNs) / 1_000_000L else 0L
            val sceneTimeMs = if (frameNs > sceneStartNs) (frameNs - sceneStartNs) / 1_000_000L else 0L
            // A look flagged as the Beldaza mascot is treated like no look, so the mascot always
            // takes the sampleFace path.
            val drawLook = look?.takeIf { !it.isBeldazaMascot }

            // In COBALT the background itself is the body color, which is why the body path is not
            // drawn again further down for that theme.
            drawRect(
                color = when {
                    drawLook != null && theme == FaceSurfaceTheme.COBALT -> drawLook.bodyColor
                    theme == FaceSurfaceTheme.COBALT -> BotAvatarShapes.BeldazaBrandBlue
                    theme == FaceSurfaceTheme.OBSIDIAN -> Color.Black
                    else -> Color(0xFFF4F3EE)
                },
            )

            // Petting energy above 0.38 overrides the requested mode with DELIGHTED, so a steady
            // stroke shows delight whatever the assistant state.
            val effectiveMode = if (physics.petEnergy > 0.38f) FaceMode.DELIGHTED else mode
            // Thinking and waiting animations are timed from the current scene's start; every
            // other mode is timed from the last mode change.
            val interactionTimeMs = when (effectiveMode) {
                FaceMode.THINKING, FaceMode.WAITING -> sceneTimeMs
                else -> modeTimeMs
            }
            // Non-mascot looks sample the boop face set; the mascot uses sampleFace with the phone
            // layout flag on.
            var frame = if (drawLook != null) {
                BeldazaFaceEngine.sampleBoopFace(
                    mode = effectiveMode,
                    timeMs = interactionTimeMs,
                    scene = currentScene,
                    animate = true,
                )
            } else {
                BeldazaFaceEngine.sampleFace(
                    mode = effectiveMode,
                    timeMs = interactionTimeMs,
                    scene = currentScene,
                    animate = true,
                    usePhoneComposition = true,
                )
            }
            // When a poke is active the engine blends it over the sampled frame using the time
            // since the poke started, clamped at zero.
            val poke = activePoke
            if (poke != null) {
                val pokeTimeMs = ((frameNs - pokeStartNs) / 1_000_000L).coerceAtLeast(0L)
                frame = BeldazaFaceEngine.applyPoke(frame, poke, pokeTimeMs).first
            }

            // Blinking is only layered on IDLE and LISTENING. sin(blink*PI) is 0 at blink 0 and 1,
            // and 1 at blink 0.5, where the lids meet fully.
            val blinkAmt = if (effectiveMode == FaceMode.IDLE || effectiveMode == FaceMode.LISTENING) {
                sin(physics.blink * PI.toFloat())
            } else 0f
            // Physics look values become gaze offsets in face-box units, wider horizontally (14)
            // than vertically (11).
            val gazeDx = physics.lookX * 14f
            val gazeDy = physics.lookY * 11f

            // Audio stretches the eye height only while listening or speaking: an audioLevel of 1
            // scales sy by 1.22.
            val rmsBoost = when (effectiveMode) {
                FaceMode.LISTENING, FaceMode.SPEAKING -> audioLevel * 0.22f
                else -> 0f
            }

            // Non-mascot bodies use 92 percent of the shorter side, the mascot 106 percent, so the
            // mascot's 240-unit box can overflow the screen edges.
            val faceFrac = if (drawLook != null) 0.92f else 1.06f
            // Example: a 1080 x 2400 canvas with the mascot and faceSize 1 gives faceDim 1144.8
            // and s about 4.77.
            val faceDim = minOf(size.width, size.height) * faceFrac * faceSize
            val s = faceDim / 240f
            // Horizontally centered; with the example above ox is (1080-1144.8)/2 = -32.4,
            // slightly off-screen on both sides.
            val ox = (size.width - faceDim) * 0.5f
            // verticalOffset is the fraction of the height where the face center sits; 0.46 on a
            // 2400 px height puts the center at 1104, so oy is 1104-572.4 = 531.6.
            val oy = size.height * verticalOffset - faceDim * 0.5f
            // The look's eye color wins; otherwise the light CERAMIC surface gets dark ink eyes
            // and the other themes white eyes.
            val eyeFill = when {
                drawLook != null -> drawLook.eyeColor
                theme == FaceSurfaceTheme.CERAMIC -> BotAvatarShapes.InkBlack
                else -> Color.White
            }

            // Transforms nest outer to inner: screen placement, uniform scale into the 240-unit
            // box, head offset, head rotation, then head scale; the last three pivot on the box
            // center (120,120).
            withTransform({
                translate(left = ox, top = oy)
            }) {
                withTransform({
                    scale(scaleX = s, scaleY = s, pivot = Offset.Zero)
                }) {
                    // The head follows only 35 percent of the gaze while the eyes below get the
                    // full offset, so the eyes move further than the head.
                    withTransform({
                        translate(left = frame.headX + gazeDx * 0.35f, top = frame.headY + gazeDy * 0.35f)
                    }) {
                        // Horizontal look also tilts the head by up to about 2.2 degrees per unit
                        // of lookX.
                        withTransform({
                            rotate(degrees = frame.headRotate + physics.lookX * 2.2f, pivot = Offset(120f, 120f))
                        }) {
                            withTransform({
                                scale(frame.headScaleX, frame.headScaleY, pivot = Offset(120f, 120f))
                            }) {
                                // The mascot draws bare eyes with no body; other looks draw the
                                // body, then eyes fitted to that shape.
                                if (drawLook == null) {
                                    drawExpressiveEye(
                                        applyBeldazaGazeAndBlink(frame.left, gazeDx, gazeDy, blinkAmt, rmsBoost),
                                        eyeFill,
                                    )
                                    drawExpressiveEye(
                                        applyBeldazaGazeAndBlink(frame.right, gazeDx, gazeDy, blinkAmt, rmsBoost),
                                        eyeFill,
                                    )
                                } else {
                                    // Both the body outline and the eye fit come from the look's
                                    // shape, so eyes sit within that particular silhouette.
                                    val bodyPath = BotAvatarShapes.bodyPath240(drawLook.shape)
                                    val eyeFit = BotAvatarShapes.eyeFitFor(drawLook.shape)
                                    // On COBALT the background already has the body color, so the
                                    // body path and the clip are skipped.
                                    if (theme != FaceSurfaceTheme.COBALT) {
                                        drawPath(bodyPath, drawLook.bodyColor)
                                    }
                                    val eyesBlock: DrawScope.() -> Unit = {
                                        drawExpressiveEye(
                                            applyBoopEyeFit(frame.left, eyeFit, gazeDx, gazeDy, blinkAmt, rmsBoost),
                                            eyeFill,
                                        )
                                        drawExpressiveEye(
                                            applyBoopEyeFit(frame.right, eyeFit, gazeDx, gazeDy, blinkAmt, rmsBoost),
                                            eyeFill,
                                        )
                                    }
                                    // Without a drawn body there is nothing to clip to; on other
                                    // themes the eyes are intersected with the body path so they
                                    // never spill past its edge.
                                    if (theme == FaceSurfaceTheme.COBALT) {
                                        eyesBlock()
                                    } else {
                                        withTransform({ clipPath(bodyPath, ClipOp.Intersect) }) { eyesBlock() }
                                    }
                                }
                                // The prop uses the look's body color as its accent, or the brand
                                // blue for the mascot; every theme except CERAMIC counts as a dark
                                // surface.
                                frame.prop?.let { drawFaceProp(it, drawLook?.bodyColor ?: BotAvatarShapes.BeldazaBrandBlue, theme != FaceSurfaceTheme.CERAMIC) }
                            }
                        }
                    }
                }
            }
        }
    }
}

/** Bot face drawn inside its body silhouette. */
@Composable
fun BotSilhouetteFace(
    look: ResolvedBotLook,
    mode: FaceMode,
    modifier: Modifier = Modifier,
    animate: Boolean = true,
    darkSurface: Boolean = true,
    seedOffset: Int = 0,
) {
    // Animation clock in ms, offset by seedOffset; it stays 0 when animate is false, freezing the
    // face at time 0.
    var clockMs by remember { mutableLongStateOf(0L) }
    // Rebuilt when seedOffset changes; the starting scene is seedOffset modulo the scene count,
    // using the absolute value so negative offsets still index validly.
    var currentScene by remember(seedOffset) { mutableStateOf(ThinkingScene.entries[seedOffset.absoluteValue % ThinkingScene.entries.size]) }
    var sceneStartMs by remember { mutableLongStateOf(0L) }

    // Restarts on every change of animate or mode, so the clock base is retaken from
    // System.nanoTime each time and the scene start goes back with it; mode is read directly
    // because the loop is relaunched with it.
    LaunchedEffect(animate, mode) {
        if (!animate) return@LaunchedEffect
        val start = System.nanoTime()
        sceneStartMs = 0L
        while (true) {
            withFrameNanos { t ->
                val elapsedMs = (t - start) / 1_000_000L + seedOffset * 730L
                clockMs = elapsedMs
                if (mode == FaceMode.THINKING || mode == FaceMode.WAITING) {
                    val sceneElapsedMs = elapsedMs - sceneStartMs
                    if (sceneElapsedMs >= currentScene.durationMs) {
                        // The seed comes from the elapsed time in roughly one-second buckets plus
                        // the offset, so a change needs no stored seed counter.
                        currentScene = ThinkingScene.pickNext(currentScene, (elapsedMs / 997L).toInt() + seedOffset)
                        sceneStartMs = elapsedMs
                    }
                }
            }
        }
    }

    Canvas(modifier) {
        // Non-animated faces always sample time 0.
        val t = if (animate) clockMs else 0L
        // Thinking and waiting time runs from the scene start, clamped at zero; other modes use
        // the clock directly.
        val sceneT = if (mode == FaceMode.THINKING || mode == FaceMode.WAITING) {
            (t - sceneStartMs).coerceAtLeast(0L)
        } else t
        // Mascot looks use the full face set without the phone layout; every other look uses the
        // boop set.
        val frame = if (look.isBeldazaMascot) {
            BeldazaFaceEngine.sampleFace(mode, sceneT, currentScene, animate = animate, usePhoneComposition = false)
        } else {
            BeldazaFaceEngine.sampleBoopFace(mode, sceneT, currentScene, animate = animate)
        }
        val faceDim = min(size.width, size.height)
        // Boop faces map a 192-unit window onto faceDim and shift by -24, so units 24..216 of the
        // 240-unit body box fill the canvas; the mascot maps the whole 240 box.
        val viewBoxUnits = if (look.isBeldazaMascot) 240f else 192f
        val inset = if (look.isBeldazaMascot) 0f else -24f
        val s = faceDim / viewBoxUnits
        val ox = (size.width - faceDim) * 0.5f
        val oy = (size.height - faceDim) * 0.5f
        val bodyPath = BotAvatarShapes.bodyPath240(look.shape)
        // The mascot gets a default fit, but its eyes are drawn unfitted below anyway.
        val eyeFit = if (look.isBeldazaMascot) ShapeEyeFit() else BotAvatarShapes.eyeFitFor(look.shape)

        withTransform({ translate(left = ox, top = oy) }) {
            // Scale comes before the inset translate in this block, so the -24 offset is applied
            // in face-box units.
            withTransform({
                scale(scaleX = s, scaleY = s, pivot = Offset.Zero)
                translate(left = inset, top = inset)
            }) {
                withTransform({ translate(left = frame.headX, top = frame.headY) }) {
                    withTransform({ rotate(degrees = frame.headRotate, pivot = Offset(120f, 120f)) }) {
                        withTransform({ scale(frame.headScaleX, frame.headScaleY, pivot = Offset(120f, 120f)) }) {
                            // Unlike the full-screen face, the body is always drawn here and the
                            // eyes are always clipped to it.
                            drawPath(bodyPath, color = look.bodyColor)
                            // Only the eyes are clipped; the prop below is drawn outside this clip
                            // so it can extend past the body.
                            withTransform({ clipPath(bodyPath, ClipOp.Intersect) }) {
                                drawExpressiveEye(
                                    if (look.isBeldazaMascot) frame.left else applyBoopEyeFit(frame.left, eyeFit),
                                    look.eyeColor,
                                )
                                drawExpressiveEye(
                                    if (look.isBeldazaMascot) frame.right else applyBoopEyeFit(frame.right, eyeFit),
                                    look.eyeColor,
                                )
                            }
                            // Props are skipped on small faces.
                            if (faceDim >= 100f) {
                                frame.prop?.let { drawFaceProp(it, look.bodyColor, darkSurface) }
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Builds one eye as a rounded rectangle centered at the origin, carves the upper and lower lids
 * out of it with curved cuts, and draws it moved to the eye center, rotated and scaled. Eyes
 * scaled below 0.03 on either axis are skipped, and nearly closed lids become a thin bar. Example:
 * w 40, h 30, pill 0.5 gives a corner of 30*(0.21+0.145) = 10.65, within the 2..15 range.
 */
private fun DrawScope.drawExpressiveEye(
    eye: FaceEyeState,
    fillColor: Color,
) {
    // An eye squashed almost to nothing on either axis is not drawn at all.
    if (eye.sx < 0.03f || eye.sy < 0.03f) return
    val baseW = max(6f, eye.w)
    val baseH = max(5f, eye.h)
    val pill = BeldazaFaceEngine.clamp(eye.pill, 0f, 1f)
    // Corner radius grows with pill from 21 to 50 percent of the short side, kept at least 2 and
    // never more than half of either side, so pill 1 gives a full capsule.
    val corner = BeldazaFaceEngine.clamp(
        minOf(baseW, baseH) * (0.21f + pill * 0.29f),
        2f,
        minOf(baseW * 0.5f, baseH * 0.5f),
    )
    val halfW = baseW * 0.5f
    val halfH = baseH * 0.5f
    // Width and height are floored at 6 and 5 so even a tiny eye is still a visible shape.
    var shape = Path().apply {
        addRoundRect(RoundRect(-halfW, -halfH, halfW, halfH, CornerRadius(corner, corner)))
    }

    // Nearly closed lids collapse into a flat line.
    if (eye.bottomY - eye.topY <= 4.5f) {
        // The 5-unit bar sits midway between the two lids and is 94 percent of the eye width.
        val lineY = (eye.topY + eye.bottomY) * 0.5f
        shape = Path().apply {
            addRoundRect(
                RoundRect(
                    -halfW * 0.94f,
                    lineY - 2.5f,
                    halfW * 0.94f,
                    lineY + 2.5f,
                    CornerRadius(2.5f, 2.5f),
                ),
            )
        }
    } else {
        // The top cut is only made when the lid line is lower than 2 units above the shape's top
        // edge; higher lids would remove nothing.
        if (eye.topY > -halfH - 2f) {
            val topCut = Path().apply {
                // The cut region extends three times the larger half-size in every direction so it
                // always covers the eye's full width and the space above it.
                val r = max(halfW, halfH) * 3f
                moveTo(-r, -r)
                lineTo(r, -r)
                lineTo(r, eye.topY)
                // The lower edge of the cut is a quadratic curve whose middle sits topCurve units
                // below topY, so a positive topCurve makes a lid that droops in the middle.
                quadraticTo(0f, eye.topY + eye.topCurve, -r, eye.topY)
                close()
            }
            shape = Path.combine(PathOperation.Difference, shape, topCut)
        }
        // Mirror of the top cut: the region below bottomY is removed, its upper edge bowed up by
        // bottomCurve at the center.
        if (eye.bottomY < halfH + 2f) {
            val bottomCut = Path().apply {
                val r = max(halfW, halfH) * 3f
                moveTo(-r, eye.bottomY)
                quadraticTo(0f, eye.bottomY - eye.bottomCurve, r, eye.bottomY)
                lineTo(r, r)
                lineTo(-r, r)
                close()
            }
            shape = Path.combine(PathOperation.Difference, shape, bottomCut)
        }
    }

    // Scale is applied first in the eye's local space, then rotation about the eye center, then
    // the move to cx, cy, so sx and sy stretch along the eye's own axes.
    withTransform({
        translate(left = eye.cx, top = eye.cy)
    }) {
        withTransform({
            rotate(degrees = eye.angle, pivot = Offset.Zero)
        }) {
            withTransform({
                scale(scaleX = eye.sx, scaleY = eye.sy, pivot = Offset.Zero)
            }) {
                drawPath(shape, color = fillColor)
            }
        }
    }
}

/**
 * Draws the optional prop in face-box units, after clamping its alpha to 0..1; anything at or
 * below 0.01 alpha is skipped entirely. Each prop type has its own fixed anchor, except Loupe,
 * which is placed at the prop's x and y.
 */
private fun DrawScope.drawFaceProp(prop: FaceProp, accent: Color, darkSurface: Boolean) {
    val alpha = BeldazaFaceEngine.clamp(prop.alpha, 0f, 1f)
    if (alpha <= 0.01f) return

    when (prop) {
        is FaceProp.Loupe -> {
            // A zero or negative scale falls back to 1, so the loupe always has a drawable size.
            val s = if (prop.scale > 0f) prop.scale else 1f
            withTransform({ translate(prop.x, prop.y) }) {
                withTransform({ scale(s, s, pivot = Offset.Zero) }) {
                    // Each part is drawn twice, a darker wider stroke under a white narrower one,
                    // giving the handle and rim a dark outline; the lens itself gets a faint white
                    // fill.
                    drawLine(
                        color = Color(0xFF0C1220).copy(alpha = alpha * 0.34f),
                        start = Offset(23f, 23f),
                        end = Offset(46f, 46f),
                        strokeWidth = 10.5f,
                        cap = StrokeCap.Round,
                    )
                    drawLine(
                        color = Color.White.copy(alpha = alpha),
                        start = Offset(23f, 23f),
                        end = Offset(45f, 45f),
                        strokeWidth = 7.2f,
                        cap = StrokeCap.Round,
                    )
                    drawCircle(
                        color = Color.White.copy(alpha = alpha * 0.16f),
                        radius = 32.5f,
                        center = Offset.Zero,
                    )
                    drawCircle(
                        color = Color(0xFF0C1220).copy(alpha = alpha * 0.28f),
                        radius = 32.5f,
                        center = Offset.Zero,
                        style = Stroke(width = 7.5f),
                    )
                    drawCircle(
                        color = Color.White.copy(alpha = alpha),
                        radius = 32.5f,
                        center = Offset.Zero,
                        style = Stroke(width = 4.8f),
                    )
                }
            }
        }
        is FaceProp.Book -> {
            // The book is fixed at (172,180) in face-box units and tilted 10 degrees
            // counterclockwise.
            withTransform({ translate(172f, 180f) }) {
                withTransform({ rotate(-10f, pivot = Offset.Zero) }) {
                    val cover = Path().apply {
                        moveTo(0f, -13f)
                        cubicTo(-9f, -19f, -22f, -19f, -33f, -14f)
                        lineTo(-36f, 16f)
                        cubicTo(-25f, 11f, -11f, 12f, 0f, 18f)
                        cubicTo(11f, 12f, 25f, 11f, 36f, 16f)
                        lineTo(33f, -14f)
                        cubicTo(22f, -19f, 9f, -19f, 0f, -13f)
                        close()
                    }
                    // The same cover shape shifted 3 units down with low alpha acts as a drop
                    // shadow before the white cover is drawn.
                    withTransform({ translate(0f, 3f) }) {
                        drawPath(cover, Color(0xFF0F172A).copy(alpha = alpha * 0.22f))
                    }
                    drawPath(cover, Color.White.copy(alpha = alpha * 0.96f))
                    drawPath(
                        cover,
                        Color(0xFF0F172A).copy(alpha = alpha * 0.22f),
                        style = Stroke(width = 2.2f, join = StrokeJoin.Round),
                    )
                    drawLine(
                        color = Color(0xFF0F172A).copy(alpha = alpha * 0.20f),
                        start = Offset(0f, -13f),
                        end = Offset(0f, 18f),
                        strokeWidth = 2f,
                        cap = StrokeCap.Round,
                    )

                    // Three text-line rows across the two pages; the third row is shorter on both
                    // pages.
                    val lines = floatArrayOf(-6f, 0.8f, 7.6f)
                    for (li in lines.indices) {
                        val y = lines[li]
                        // Lines before activeLine are full, the active line uses lineProgress,
                        // later lines are empty.
                        val lineFill = when {
                            li < prop.activeLine -> 1f
                            li == prop.activeLine -> prop.lineProgress
                            else -> 0f
                        }
                        // The left page fills during the first 48 percent of a line's progress and
                        // the right page during the last 48 percent. Example: lineFill 0.75 gives
                        // leftFill 1 and rightFill (0.75-0.52)/0.48 ≈ 0.48.
                        val leftFill = BeldazaFaceEngine.clamp(lineFill / 0.48f, 0f, 1f)
                        val rightFill = BeldazaFaceEngine.clamp((lineFill - 0.52f) / 0.48f, 0f, 1f)
                        // Left and right row lengths, 21 units each except the shorter third row
                        // of 17 and 15.
                        val leftRowLength = if (li == 2) 17f else 21f
                        val rightRowLength = if (li == 2) 15f else 21f
                        drawRoundRect(
                            color = Color(0xFF0F172A).copy(alpha = alpha * 0.16f),
                            topLeft = Offset(-26f, y),
                            size = Size(leftRowLength, 3.1f),
                            cornerRadius = CornerRadius(1.55f, 1.55f),
                        )
                        if (leftFill > 0.04f) {
                            drawRoundRect(
                                color = accent.copy(alpha = alpha * 0.88f),
                                topLeft = Offset(-26f, y),
                                size = Size(leftRowLength * leftFill, 3.1f),
                                cornerRadius = CornerRadius(1.55f, 1.55f),
                            )
                        }
                        drawRoundRect(
                            color = Color(0xFF0F172A).copy(alpha = alpha * 0.16f),
                            topLeft = Offset(5f, y),
                            size = Size(rightRowLength, 3.1f),
                            cornerRadius = CornerRadius(1.55f, 1.55f),
                        )
                        if (rightFill > 0.04f) {
                            drawRoundRect(
                                color = accent.copy(alpha = alpha * 0.88f),
                                topLeft = Offset(5f, y),
                                size = Size(rightRowLength * rightFill, 3.1f),
                                cornerRadius = CornerRadius(1.55f, 1.55f),
                            )
                        }
                    }
                }
            }
        }
        is FaceProp.Spark -> {
            // The spark sits at a fixed upper-right spot, 17 units in radius before scaling, white
            // on dark surfaces and ink black on light ones.
            val s = if (prop.scale > 0f) prop.scale else 1f
            drawFourPointStar(
                cx = 186f,
                cy = 48f,
                radius = 17f * s,
                color = (if (darkSurface) Color.White else BotAvatarShapes.InkBlack).copy(alpha = alpha),
            )
        }
        is FaceProp.CelebrateSparks -> {
            // Three sparks with their own origin, size and start delay share one clamped phase, so
            // they appear one after another.
            val phase = BeldazaFaceEngine.clamp(prop.phase, 0f, 1f)
            val baseColor = if (darkSurface) Color.White else accent
            val sparks = listOf(
                Triple(Offset(198f, 44f), 0.78f, 0.00f),
                Triple(Offset(38f, 56f), 0.56f, 0.12f),
                Triple(Offset(180f, 22f), 0.44f, 0.20f),
            )
            for ((origin, starSize, delay) in sparks) {
                // Each spark's local progress starts at its delay and reaches 1 when phase does.
                // Example: delay 0.20 and phase 0.6 give p = 0.4/0.8 = 0.5.
                val p = BeldazaFaceEngine.clamp((phase - delay) / (1f - delay), 0f, 1f)
                // The sine gate rises from 0 to 1 and back over a spark's life; at p 0.5 alpha is
                // full, size is 0.44*1.15, about 0.51, so the radius is about 7.1, and the spark
                // has risen 4.5 units.
                val sparkGate = sin(PI.toFloat() * p)
                val sparkAlpha = BeldazaFaceEngine.clamp(sparkGate * 1.25f, 0f, 1f) * alpha
                val s = starSize * (0.40f + 0.75f * sparkGate)
                val rise = p * 9f
                if (sparkAlpha > 0.02f) {
                    drawFourPointStar(
                        cx = origin.x,
                        cy = origin.y - rise,
                        radius = s * 14f,
                        color = baseColor.copy(alpha = sparkAlpha),
                    )
                }
            }
        }
    }
}

/**
 * Builds a four-pointed star from four cubic curves running tip to tip around the center; the
 * control points sit close to the center, so the sides curve inward.
 */
private fun DrawScope.drawFourPointStar(cx: Float, cy: Float, radius: Float, color: Color) {
    // Control offset is 24 percent of the radius; with radius 17 the curves bend in to about 4
    // units from the center.
    val c = radius * 0.24f
    val path = Path().apply {
        moveTo(cx, cy - radius)
        cubicTo(cx + c * 0.5f, cy - c, cx + c, cy - c * 0.5f, cx + radius, cy)
        cubicTo(cx + c, cy + c * 0.5f, cx + c * 0.5f, cy + c, cx, cy + radius)
        cubicTo(cx - c * 0.5f, cy + c, cx - c, cy + c * 0.5f, cx - radius, cy)
        cubicTo(cx - c, cy - c * 0.5f, cx - c * 0.5f, cy - c, cx, cy - radius)
        close()
    }
    drawPath(path, color = color)
}

/**
 * Moves the eye by the full gaze offset, stretches its height by the audio boost and pulls both
 * lids toward y -1 by the blink amount. At blinkAmt 1 the lids meet, and drawExpressiveEye then
 * draws the flat bar. Blink values at or below 0.01 leave the lids untouched.
 */
private fun applyBeldazaGazeAndBlink(
    eye: FaceEyeState,
    gazeDx: Float,
    gazeDy: Float,
    blinkAmt: Float,
    rmsBoost: Float,
): FaceEyeState {
    // Both lids head to the same point, so the gap shrinks linearly with blinkAmt until it falls
    // within the 4.5-unit line threshold.
    val topY = if (blinkAmt > 0.01f) BeldazaFaceEngine.lerp(eye.topY, -1f, blinkAmt) else eye.topY
    val bottomY = if (blinkAmt > 0.01f) BeldazaFaceEngine.lerp(eye.bottomY, -1f, blinkAmt) else eye.bottomY
    return eye.copy(
        cx = eye.cx + gazeDx,
        cy = eye.cy + gazeDy,
        sy = eye.sy * (1f + rmsBoost),
        topY = topY,
        bottomY = bottomY,
    )
}

/**
 * Fits a boop eye to a body shape by scaling its size, lid positions and curves by fit.scale. The
 * center is scaled about the pivot (132.4, 116.03) and then shifted by the fit offset and gaze.
 * The gaze, blink and audio parameters default to zero, so a call with only eye and fit applies
 * the fit alone.
 */
private fun applyBoopEyeFit(
    eye: FaceEyeState,
    fit: ShapeEyeFit,
    gazeDx: Float = 0f,
    gazeDy: Float = 0f,
    blinkAmt: Float = 0f,
    rmsBoost: Float = 0f,
): FaceEyeState {
    val w = eye.w * fit.scale
    val h = eye.h * fit.scale
    val baseTopY = eye.topY * fit.scale
    val baseBottomY = eye.bottomY * fit.scale
    val topY = if (blinkAmt > 0.01f) BeldazaFaceEngine.lerp(baseTopY, -1f, blinkAmt) else baseTopY
    val bottomY = if (blinkAmt > 0.01f) BeldazaFaceEngine.lerp(baseBottomY, -1f, blinkAmt) else baseBottomY
    // Example: cx 150 with scale 0.8 and offsetX 4 gives 132.4 + 17.6*0.8 + 4 = 150.48 before gaze.
    return eye.copy(
        cx = 132.4f + (eye.cx - 132.4f) * fit.scale + fit.offsetX + gazeDx,
        cy = 116.03f + (eye.cy - 116.03f) * fit.scale + fit.offsetY + gazeDy,
        w = w,
        h = h,
        sy = eye.sy * (1f + rmsBoost),
        topY = topY,
        bottomY = bottomY,
        topCurve = eye.topCurve * fit.scale,
        bottomCurve = eye.bottomCurve * fit.scale,
    )
}
