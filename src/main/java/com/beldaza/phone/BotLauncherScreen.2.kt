/*
 * Shows one bot's full-screen animated face and, when the bot is busy or a virtual display is
 * running, a control pill at the bottom of the screen. The small helpers at the top each read or
 * write a single MutableState holder. SingleBotHeroStage resolves a look from the bot's color, id,
 * main flag and theme. It then picks a face mode, where voice state overrides bot status, and
 * springs the face's scale and bias between attention and idle targets. Finally it layers the face
 * canvas under an animated pill that passes the three virtual display callbacks through.
 */
package com.beldaza.phone

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.beldaza.phone.face.BotAvatarShapes
import com.beldaza.phone.face.FaceMode
import com.beldaza.phone.face.FaceSurfaceTheme
import com.beldaza.phone.face.FullScreenBeldazaFace
import com.beldaza.phone.face.BeldazaFaceEngine

/**
 * Returns the holder's current value; reading it during composition makes the caller recompose
 * when the value changes.
 */
private fun botLauncherScreenLambda5(state: MutableState<Boolean>): Boolean = state.value

/**
 * Replaces the holder's value, so every composition that reads it recomposes.
 */
internal fun botLauncherScreenLambda6(state: MutableState<Boolean>, value: Boolean) { state.value = value }

/**
 * Returns the selected HubTab from its holder.
 */
internal fun botLauncherScreenLambda8(state: MutableState<HubTab>): HubTab = state.value


private fun botLauncherScreenLambda11(state: MutableState<Boolean>): Boolean = state.value

internal fun botLauncherScreenLambda12(state: MutableState<Boolean>, value: Boolean) { state.value = value }


internal fun botLauncherScreenLambda14(state: MutableState<String>): String = state.value


internal fun botLauncherScreenLambda17(state: MutableState<String>): String = state.value


private fun botLauncherScreenLambda21(state: MutableState<String>): String = state.value


internal fun botLauncherScreenLambda24(state: MutableState<Boolean>): Boolean = state.value

private fun botLauncherScreenLambda25(state: MutableState<Boolean>, value: Boolean) { state.value = value }

// SINGLE-BOT HERO HELPERS
// =========================================================
@Composable
internal fun SingleBotHeroStage(
    item: PhoneBotItem,
    theme: FaceSurfaceTheme,
    palette: ThemeChromePalette,
    state: TerminalUiState,
    compact: Boolean,
    voiceEnabled: Boolean,
    onOpenVirtualDisplayPreview: () -> Unit,
    onTakeoverVirtualDisplay: () -> Unit,
    onCloseVirtualDisplay: () -> Unit
) {
    // The engine's FaceMode is computed here and passed down to the canvas.
    val lookConfig = remember(item.id, item.rawColor, item.isMain, palette.isLight) {
        // Runs again only when the id, raw color, main flag or light/dark palette changes;
        // darkTheme is the opposite of palette.isLight.
        BotAvatarShapes.resolveBotLook(
            rawColor = item.rawColor,
            botId = item.id,
            isMain = item.isMain,
            darkTheme = !palette.isLight
        )
    }
    // Read fresh on every recomposition and used both for the attention layout and for the main
    // bot's virtual face mode.
    val virtualDisplayActive = state.shellState.virtualDisplayActive
    // A busy bot or an active virtual display shrinks the face and shows the control pill.
    val isAttentionState = item.isBusy || virtualDisplayActive
    val voice = state.voiceState
    val faceMode = remember(
        item.status,
        virtualDisplayActive,
        state.connected,
        voiceEnabled,
        voice.active,
        voice.cancelling
    ) {
        // Voice takes precedence: a cancelling voice session shows ERROR before the plain
        // LISTENING case is checked. Otherwise the status mapping treats virtual mode as applying
        // only to the main bot. It counts the bot as disconnected only when there is no connection
        // and the demo squad is off. It listens only when voice is enabled and the bot is not
        // busy.
        when {
            voice.active && voice.cancelling -> FaceMode.ERROR
            voice.active -> FaceMode.LISTENING
            else -> BeldazaFaceEngine.mapBotStatusToMode(
                status = item.status,
                virtualMode = virtualDisplayActive && item.isMain,
                disconnected = !state.connected && !state.demoSquadActive,
                listening = voiceEnabled && !item.isBusy
            )
        }
    }
    // Target scale is 0.56 for a compact attention layout, 0.62 for a regular one and 1 otherwise.
    // The no-bounce spring eases between them without overshoot.
    val attentionScale by animateFloatAsState(
        targetValue = if (isAttentionState) {
            if (compact) 0.56f else 0.62f
        } else {
            1f
        },
        animationSpec = spring(
            dampingRatio = Spring.DampingRatioNoBouncy,
            stiffness = Spring.StiffnessLow
        ),
        label = "face_busy_scale"
    )
    // Target bias is 0.34 in attention regardless of size, and otherwise 0.47 when compact or 0.44
    // when regular.
    val attentionBias by animateFloatAsState(
        targetValue = if (isAttentionState) 0.34f else if (compact) 0.47f else 0.44f,
        animationSpec = spring(
            dampingRatio = Spring.DampingRatioNoBouncy,
            stiffness = Spring.StiffnessLow
        ),
        label = "face_busy_bias"
    )

    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.TopStart
    ) {
        FullScreenBeldazaFace(
            theme = theme,
            mode = faceMode,
            modifier = Modifier.fillMaxSize(),
            lookConfig = lookConfig,
            verticalScale = attentionScale,
            verticalBias = attentionBias,
            rmsLevel = if (voice.active) voice.level else 0f,
            isTalking = !voice.active,
            showOrbitRings = true
        )

        // The pill hides during a voice session even for a busy bot. It enters and leaves by
        // fading while sliding a third of its own height.
        AnimatedVisibility(
            visible = isAttentionState && !voice.active,
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .navigationBarsPadding()
                .padding(
                    start = if (compact) 16.dp else 22.dp,
                    end = if (compact) 16.dp else 22.dp,
                    bottom = if (compact) 78.dp else 94.dp
                ),
            enter = fadeIn() + slideInVertically(initialOffsetY = { it / 3 }),
            exit = fadeOut() + slideOutVertically(targetOffsetY = { it / 3 })
        ) {
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(22.dp),
                color = palette.pillBg,
                border = androidx.compose.foundation.BorderStroke(1.dp, palette.pillBorder)
            ) {
                // The virtual display state and its three callbacks pass to the pill content
                // unchanged.
                BotHeroPillContent(
                    item = item,
                    palette = palette,
                    virtualMode = virtualDisplayActive,
                    lookConfig = lookConfig,
                    state = state,
                    onOpenVirtualDisplayPreview = onOpenVirtualDisplayPreview,
                    onTakeoverVirtualDisplay = onTakeoverVirtualDisplay,
                    onCloseVirtualDisplay = onCloseVirtualDisplay
                )
            }
        }
    }
}
