/*
 * Selects a fixed ThemeChromePalette for each FaceSurfaceTheme, passing ten positional arguments
 * per theme; because the when is an expression with no else branch, every theme value needs an
 * entry here or the code won't compile.
 */
package com.beldaza.phone

import androidx.compose.ui.graphics.Color
import com.beldaza.phone.face.FaceSurfaceTheme
import android.app.Activity
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.beldaza.phone.face.FaceMode
import com.beldaza.phone.face.FullScreenBeldazaFace
import kotlinx.coroutines.delay
import kotlin.math.cos
import kotlin.math.sin

// Maps each face surface theme to its chrome palette.
fun chromePaletteFor(theme: FaceSurfaceTheme): ThemeChromePalette =
    when (theme) {
        // Arguments are positional, so each entry must follow the ThemeChromePalette constructor
        // order.
        FaceSurfaceTheme.OBSIDIAN -> ThemeChromePalette(
            false,
            Color.Black,
            Color.White.copy(alpha = 0.09f),
            Color.White.copy(alpha = 0.14f),
            InkPrimary,
            InkMuted,
            Color(0xFF0E1117),
            Color(0xFF1F2430),
            Color(0xF50B0E14),
            CardSurface,
        )
        // CERAMIC is the only entry that passes true as the first argument.
        FaceSurfaceTheme.CERAMIC -> ThemeChromePalette(
            true,
            Color(0xFFF4F3EE),
            Color(0xFF08090B).copy(alpha = 0.06f),
            Color(0xFF08090B).copy(alpha = 0.12f),
            Color(0xFF08090B),
            Color(0xFF5A616E),
            Color.White,
            Color(0xFF08090B).copy(alpha = 0.08f),
            Color(0xF7F7F6F1),
            Color.White,
        )
        // COBALT derives five of its nine colors from black or white with copy(alpha) rather than
        // opaque hex values.
        FaceSurfaceTheme.COBALT -> ThemeChromePalette(
            false,
            BeldazaBlue,
            Color.Black.copy(alpha = 0.22f),
            Color.White.copy(alpha = 0.18f),
            Color.White,
            Color.White.copy(alpha = 0.72f),
            Color.Black.copy(alpha = 0.2f),
            Color.White.copy(alpha = 0.16f),
            Color(0xF50A1224),
            Color(0xFF141E36),
        )
    }

/*
 * Draws a full-screen black standby overlay that hides the status bar and shows a face, a clock
 * and an optional status line; a tap anywhere calls onExit. The face mode comes from the
 * virtual-display flag and the number of busy bots. A looping effect advances a shared phase and
 * refreshes the time every four seconds. Both the face and the text column are offset from that
 * phase, the text by half as much.
 */

@Composable
fun LivingOledStandbyOverlay(
    ui: TerminalUiState,
    onExit: () -> Unit
) {
    val context = LocalContext.current
    // Keyed on Unit, so the status bar is hidden once on entry, and onDispose shows it again when
    // the overlay leaves composition. If the context is not an Activity, the controller is null
    // and the bars stay as they were.
    DisposableEffect(Unit) {
        val activity = context as? Activity
        val window = activity?.window
        val controller = window?.let { WindowCompat.getInsetsController(it, it.decorView) }
        controller?.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        controller?.hide(WindowInsetsCompat.Type.statusBars())
        onDispose { controller?.show(WindowInsetsCompat.Type.statusBars()) }
    }
    // The phase only grows, but it is used only inside cos and sin, so the drift stays bounded. It
    // is remembered so that recomposition does not reset the drift.
    var phase by remember { mutableDoubleStateOf(0.0) }
    var timeText by remember { mutableStateOf(formatNowClock()) }
    // Slowly drifts the face and clock to avoid OLED burn-in, refreshing the time.
    LaunchedEffect(Unit) {
        // The loop stops only when the effect is cancelled as the overlay leaves composition;
        // cancellation takes effect at the delay call.
        while (true) {
            phase += 0.12
            timeText = formatNowClock()
            delay(4000L)
        }
    }
    // Horizontal drift stays within ±14 px and vertical drift within ±12 px. The 0.7 factor gives
    // the vertical axis a different period, so the path is not a circle. For example, phase 0
    // gives x 14 and y 0, while phase 0.12 gives x about 13.9 and y about 1.0.
    val driftX = (cos(phase) * 14.0).toFloat()
    val driftY = (sin(phase * 0.7) * 12.0).toFloat()
    val busyCount = ui.bots.count { it.isBusy }
    // The virtual display takes priority: with it active and three busy bots, the mode is TOOL,
    // not THINKING.
    val faceMode = when {
        ui.shellState.virtualDisplayActive -> FaceMode.TOOL
        busyCount > 0 -> FaceMode.THINKING
        else -> FaceMode.SLEEPY
    }
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
            .clickable(onClick = onExit),
        contentAlignment = Alignment.TopStart
    ) {
        FullScreenBeldazaFace(
            theme = FaceSurfaceTheme.OBSIDIAN,
            mode = faceMode,
            modifier = Modifier
                .fillMaxSize()
                .graphicsLayer {
                    translationX = driftX
                    translationY = driftY
                    alpha = 0.92f
                },
            faceSize = 0.44f,
            interactive = false,
        )
        // The column moves at half the face's drift, so the text stays within ±7 px horizontally
        // and ±6 px vertically.
        Column(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .navigationBarsPadding()
                .padding(bottom = 34.dp)
                .graphicsLayer {
                    translationX = driftX * 0.5f
                    translationY = driftY * 0.5f
                },
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                text = timeText,
                color = Color.White.copy(alpha = 0.65f),
                fontSize = 24.sp,
                fontFamily = FontFamily.Monospace,
                fontWeight = FontWeight.Light,
                letterSpacing = 2.sp
            )
            // The idle case yields an empty string, so the isNotBlank check drops both the spacer
            // and the second Text. A null app label falls back to fixed text.
            val statusText = when {
                ui.shellState.virtualDisplayActive -> ui.shellState.virtualDisplayAppLabel ?: "后台虚拟屏运行中"
                busyCount > 0 -> "$busyCount 个 Bot 正在干活"
                else -> ""
            }
            if (statusText.isNotBlank()) {
                Spacer(Modifier.height(4.dp))
                Text(
                    text = statusText,
                    color = Color.White.copy(alpha = 0.42f),
                    fontSize = 11.5.sp,
                )
            }
        }
    }
}
