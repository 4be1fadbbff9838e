/*
 * Runs as a system screensaver that shows two white eyes, a clock and one status line on black,
 * all drifting slowly, and it ends on a tap. onAttachedToWindow builds the views once and keeps
 * references to them. onDreamingStarted then starts a one-second tick on the main looper that
 * moves the content, refreshes the clock and status from PhoneTerminalEngine state, and steps the
 * eye view. onDreamingStopped removes that tick. The tick, the views and the blink callbacks all
 * run on the main thread.
 */
package com.beldaza.phone

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.os.Handler
import android.os.Looper
import android.service.dreams.DreamService
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

/** 系统级息屏：双眼 + 微弱漂移 + 时间 + 状态，点一下退出。 */
class BeldazaDreamService : DreamService() {

    private var faceView: DreamEyesView? = null
    private var clockView: TextView? = null
    private var statusView: TextView? = null
    /**
     * Holds the column rather than the root, so drift moves the eyes, clock and status together
     * while the black background stays still.
     */
    private var contentBox: LinearLayout? = null
    private val mainHandler = Handler(Looper.getMainLooper())
    private var tickRunnable: Runnable? = null
    /**
     * Grows by 0.08 per tick and is never reset, so a new dream resumes the drift where the last
     * one stopped.
     */
    private var phase = 0.0

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Interactive mode lets touches reach the root click listener, whose wakeUp ends the
        // dream. The screen is kept dim.
        isInteractive = true
        isFullscreen = true
        isScreenBright = false

        val density = resources.displayMetrics.density

        val root = FrameLayout(this).apply {
            setBackgroundColor(Color.BLACK)
            setOnClickListener { wakeUp() }
        }
        val column = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
        }
        // The eye box is 72% of the shorter screen side, clamped to 160–290 dp. For example, 1080
        // px at density 2.625 gives 777, which is clamped to 761, and the height becomes 761 *
        // 0.52 = 395.
        val faceSize = (minOf(resources.displayMetrics.widthPixels, resources.displayMetrics.heightPixels) * 0.72f)
            .toInt()
            .coerceIn(dp(density, 160), dp(density, 290))
        val eyes = DreamEyesView(this)
        column.addView(eyes, LinearLayout.LayoutParams(faceSize, (faceSize * 0.52f).toInt()))

        val time = TextView(this).apply {
            setTextColor(Color.argb(180, 248, 250, 252))
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 22f)
            gravity = Gravity.CENTER
            letterSpacing = 0.08f
        }
        column.addView(
            time,
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
            ).apply { topMargin = dp(density, 26) },
        )

        val status = TextView(this).apply {
            setTextColor(Color.argb(115, 148, 163, 184))
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
            gravity = Gravity.CENTER
        }
        column.addView(
            status,
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
            ).apply { topMargin = dp(density, 6) },
        )

        root.addView(
            column,
            FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER,
            ),
        )
        // Stored so the tick can update these views directly.
        contentBox = column
        faceView = eyes
        clockView = time
        statusView = status
        setContentView(root)
    }

    override fun onDreamingStarted() {
        super.onDreamingStarted()
        val timeFmt = SimpleDateFormat("HH:mm", Locale.getDefault())
        val density = resources.displayMetrics.density
        val driftRadiusPx = 14f * density
        tickRunnable = object : Runnable {
            override fun run() {
                phase += 0.08
                // 内容整体沿缓慢的圆周漂移
                contentBox?.translationX = (cos(phase * 0.15) * driftRadiusPx).toFloat()
                contentBox?.translationY = (sin(phase * 0.11) * driftRadiusPx).toFloat()
                clockView?.text = timeFmt.format(Date())
                val ui = PhoneTerminalEngine.get(applicationContext).state.value
                val busyBotCount = ui.bots.count { it.isBusy }
                // The first match wins: an active call hides virtual-display and bot status. A
                // connected engine with nothing running shows an empty line, and a disconnected
                // one shows the fallback label.
                statusView?.text = when {
                    ui.activeCall != null -> "通话中 · ${ui.activeCall.phoneNumber}"
                    ui.shellState.virtualDisplayActive -> ui.shellState.virtualDisplayAppLabel ?: "后台操作中"
                    busyBotCount > 0 -> "$busyBotCount 个 Bot 正在干活"
                    ui.connected -> ""
                    else -> "等待连接"
                }
                // Uses the same three conditions as the busy status lines, so a connected engine
                // with nothing running counts as inactive.
                val ambientActive = ui.activeCall != null ||
                    ui.shellState.virtualDisplayActive ||
                    busyBotCount > 0
                faceView?.stepAmbient(ambientActive)
                // Re-posts itself, so it runs about once a second until onDreamingStopped removes
                // it.
                mainHandler.postDelayed(this, 1000)
            }
        }
        mainHandler.post(tickRunnable!!)
    }

    override fun onDreamingStopped() {
        // Without this removal, the runnable would keep re-posting itself after the dream ends.
        tickRunnable?.let { mainHandler.removeCallbacks(it) }
        tickRunnable = null
        super.onDreamingStopped()
    }

    /**
     * Adding 0.5 before truncation rounds to the nearest pixel: 26 dp at density 2.625 is 68.25 +
     * 0.5, which becomes 68.
     */
    private fun dp(density: Float, value: Int): Int = (value * density + 0.5f).toInt()

    /** 只画两只白色圆角矩形眼睛，每四次刷新眨一次眼。 */
    private class DreamEyesView(context: Context) : View(context) {
        private val eyePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            style = Paint.Style.FILL
        }
        // Counts stepAmbient calls; every fourth call closes the eyes.
        private var tickCount = 0
        private var blinkClosed = false
        private var activeMood = false
        private val eyeRect = RectF()

        init {
            setLayerType(LAYER_TYPE_SOFTWARE, null)
        }

        // With the one-second tick, a blink happens every four seconds: the eyes flatten, then a
        // post 130 ms later reopens them. The early return skips a second invalidate because one
        // was just requested.
        fun stepAmbient(active: Boolean) {
            activeMood = active
            tickCount++
            if (tickCount % 4 == 0) {
                blinkClosed = true
                invalidate()
                postDelayed({
                    blinkClosed = false
                    invalidate()
                }, 130)
                return
            }
            invalidate()
        }

        override fun onDraw(canvas: Canvas) {
            super.onDraw(canvas)
            val w = width.toFloat()
            val h = height.toFloat()
            // Skips drawing until layout has given the view a size.
            if (w <= 0f || h <= 0f) {
                return
            }
            // A blink keeps the width but scales the height to 14%. At h = 395, the left eye drops
            // from about 166 px to 23 px tall.
            val blinkMul = if (blinkClosed) 0.14f else 1f
            val leftCx = 0.31f * w
            val leftCy = 0.52f * h
            val rightCx = 0.69f * w
            // The left eye sits a little lower and is slightly larger than the right. Both tilt
            // about 3.5 degrees counter-clockwise.
            val rightCy = 0.48f * h
            val eyeWidth = 0.28f * w
            val eyeHeight = 0.42f * h * blinkMul
            drawEye(canvas, leftCx, leftCy, eyeWidth, eyeHeight, rotDeg = -3.7f)
            drawEye(canvas, rightCx, rightCy, 0.268f * w, 0.395f * h * blinkMul, rotDeg = -3.3f)
        }

        private fun drawEye(canvas: Canvas, cx: Float, cy: Float, ew: Float, eh: Float, rotDeg: Float) {
            // The corner radius is 26% of the smaller side, so it shrinks when the eye closes:
            // about 43 px open and 6 px shut in the example above.
            val radius = min(ew, eh) * 0.26f
            // save and restore bracket the translate and rotate, so each eye rotates about its own
            // centre and the next eye starts from an untouched canvas. eyeRect is reused so
            // drawing allocates nothing.
            canvas.save()
            canvas.translate(cx, cy)
            canvas.rotate(rotDeg)
            eyeRect.set(-ew / 2f, -eh / 2f, ew / 2f, eh / 2f)
            canvas.drawRoundRect(eyeRect, radius, radius, eyePaint)
            canvas.restore()
        }
    }
}
