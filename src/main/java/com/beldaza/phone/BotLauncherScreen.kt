/*
 * Draws the launcher home screen from a TerminalUiState snapshot and sends every user action back
 * out through callbacks, so it keeps no bot data of its own. The bot list flows through three
 * derived steps: a background-screen overlay, a pin-aware sort, and a busy-only filter. That
 * filter picks the stage layout and the status-pill text. The function owns only transient UI
 * state: whether the settings and command sheets are open, the selected tab, the target bot id and
 * the draft text. Voice input runs as press, drag and release on the talk button and ends by
 * calling onFinishVoiceHold. Recognized text comes back through ui.pendingVoiceText into the
 * command draft.
 */
package com.beldaza.phone

import android.app.Activity
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Send
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.view.WindowCompat
import com.beldaza.phone.face.FaceSurfaceTheme
import com.beldaza.phone.face.LauncherGridMode
import com.beldaza.phone.setup.OnboardingSnapshot
import com.beldaza.phone.setup.OnboardingStateMachine
import kotlinx.coroutines.delay
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import com.beldaza.phone.face.BotAvatarShapes
import com.beldaza.phone.face.FaceMode
import com.beldaza.phone.face.FullScreenBeldazaFace
import com.beldaza.phone.face.BeldazaFaceEngine
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.shape.CircleShape
import com.beldaza.phone.face.BotSilhouetteFace
import com.beldaza.phone.face.ResolvedBotLook
import androidx.compose.ui.text.style.TextAlign
import com.beldaza.phone.voice.VoiceDictationState
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.OutlinedTextField
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.items
import androidx.compose.ui.graphics.ImageBitmap
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.Date
import java.util.Calendar

/**
 * 主启动器表盘：舞台视图、顶栏胶囊、底部指令区，以及指令 / 设置面板。
 */
@Composable
fun BotLauncherScreen(
    ui: TerminalUiState,
    onboardingSnapshot: OnboardingSnapshot,
    debugDestination: String? = null,
    onCycleTheme: () -> Unit,
    onSelectTheme: (FaceSurfaceTheme) -> Unit,
    onSelectGridMode: (LauncherGridMode) -> Unit,
    onFocusBot: (String) -> Unit,
    onTogglePinBot: (String) -> Unit,
    onToggleDemoSquad: (Boolean) -> Unit,
    onDispatchCommand: (String, String) -> Unit,
    onHasMicPermission: () -> Boolean,
    onRequestMicPermission: () -> Unit,
    onStartVoiceHold: () -> Unit,
    onVoiceHoldCancelling: (Boolean) -> Unit,
    onFinishVoiceHold: (String, Boolean, Boolean) -> Unit,
    onConsumeVoiceText: () -> Unit,
    onOpenWizard: () -> Unit,
    onOpenSettings: () -> Unit,
    onOpenStandbyClock: () -> Unit,
    onRefresh: () -> Unit,
    onOpenVirtualDisplayPreview: () -> Unit,
    onTakeoverVirtualDisplay: () -> Unit,
    onCloseVirtualDisplay: () -> Unit,
    onLaunchAppInVirtualDisplay: (String, String) -> Unit,
) {
    val context = LocalContext.current
    // The palette is rebuilt only when faceTheme changes, and the status-bar effect below is keyed
    // on the same value, so the two stay in step.
    val palette = remember(ui.faceTheme) { chromePaletteFor(ui.faceTheme) }

    // Sets the system bar icon style from palette.isLight so icons contrast with the surface.
    // onDispose is empty, so the last applied appearance stays after this screen leaves
    // composition.
    DisposableEffect(ui.faceTheme) {
        // The context is not always an Activity (a preview host, for example), and then the cast
        // gives null and the bars are left alone.
        val window = (context as? Activity)?.window
        if (window != null) {
            val controller = WindowCompat.getInsetsController(window, window.decorView)
            controller.isAppearanceLightStatusBars = palette.isLight
            controller.isAppearanceLightNavigationBars = palette.isLight
        }
        onDispose { }
    }

    // The debug destination only seeds the first value; remember ignores later changes to
    // debugDestination.
    val hubOpenState = remember { mutableStateOf(debugDestination == "hub") }
    var hubOpen by hubOpenState
    val hubTabState = remember { mutableStateOf(HubTab.LOOK) }
    var hubTab by hubTabState
    val commandOpenState = remember { mutableStateOf(debugDestination == "command") }
    var commandOpen by commandOpenState
    // Seeded once from the focused bot and changed afterwards only by the taps that open the
    // command sheet or pick a bot. A later change to ui.focusedBotId does not reset it. With no
    // focus yet it stays null, which the command sheet reads as the focused bot.
    val commandBotIdState = remember { mutableStateOf(ui.focusedBotId.ifBlank { null }) }
    var commandBotId by commandBotIdState
    val commandDraftState = remember { mutableStateOf("") }
    var commandDraft by commandDraftState

    // 麦克风结束识别后默认填入指令框。
    LaunchedEffect(ui.pendingVoiceText) {
        // The effect restarts whenever pendingVoiceText changes, including when it is cleared
        // after consumption; that rerun sees null or blank and does nothing.
        val text = ui.pendingVoiceText
        if (!text.isNullOrBlank()) {
            // Appends rather than replaces, so a typed draft "open" plus recognized "camera"
            // becomes "open camera", while an empty draft takes the text as is.
            commandDraft = commandDraft.let { current ->
                if (current.isBlank()) text else "$current $text"
            }
            commandOpen = true
            // Consuming the text here keeps the same transcript from being appended again on a
            // later recomposition that still sees it.
            onConsumeVoiceText()
        }
    }

    // 时钟文本与深夜标记，每 15 秒刷新一次。
    var clockText by remember { mutableStateOf(formatNowClock()) }
    val isLateNightState = remember { mutableStateOf(isLateNightHour()) }
    var isLateNight by isLateNightState
    // Keyed on Unit, so the loop starts once and runs until the composable leaves composition,
    // which cancels the delay. The shown minute can lag real time by up to 15 seconds.
    LaunchedEffect(Unit) {
        while (true) {
            clockText = formatNowClock()
            isLateNight = isLateNightHour()
            delay(15000L)
        }
    }

    // 虚拟屏 active 视觉反馈：app 已拉起到后台虚拟屏时，给主猫《后台操作中》可视角标。
    val withVirtualOverlay = remember(ui.bots, ui.shellState.virtualDisplayActive, ui.shellState.virtualDisplayAppLabel, ui.activeCall) {
        // An empty bot list is replaced by a single default main bot, so every list derived from
        // this one is non-empty; the later first() call relies on that.
        ui.bots.ifEmpty { listOf(defaultMainBeldazaBot()) }.mapIndexed { index, item ->
            if ((item.isMain || (index == 0 && ui.bots.none { it.isMain })) && ui.shellState.virtualDisplayActive && !item.isBusy) {
                item.copy(
                    status = "tool",
                    subtitle = ui.shellState.virtualDisplayAppLabel?.takeIf { it.isNotBlank() }
                        ?.let { "后台操作 · $it" } ?: "后台虚拟屏运行中",
                )
            } else item
        }
    }

    val pinnedSorted = remember(withVirtualOverlay, ui.pinnedBotIds) {
        // Maps each pinned id to its position in the pin list. A duplicate id keeps its last
        // position because associate overwrites earlier entries.
        val pinnedIndex = ui.pinnedBotIds.withIndex().associate { (index, id) -> id to index }
        // Orders by pin position, with unpinned bots treated as Int.MAX_VALUE, then busy before
        // idle, then main before others. Example: with pins [b, a], the order is b, a, then
        // unpinned busy bots, then the unpinned main bot, then the rest. sortedWith is stable, so
        // ties keep their incoming order.
        withVirtualOverlay.sortedWith(
            compareBy(
                { pinnedIndex[it.id] ?: Int.MAX_VALUE },
                { if (it.isBusy) 0 else 1 },
                { if (it.isMain) 0 else 1 },
            ),
        )
    }

    val busyBots = remember(pinnedSorted) {
        // This count drives both the AUTO stage choice and the "busy N" pill.
        pinnedSorted.filter { it.isBusy }
    }
    // The key includes pinnedSorted.size even though the body reads only gridMode and
    // busyBots.size.
    val effectiveStage: EffectiveStage = remember(ui.gridMode, busyBots.size, pinnedSorted.size) {
        when (ui.gridMode) {
            // AUTO scales with the number of busy bots: 0 or 1 gives SINGLE, 2 to 4 gives
            // GRID_2X2, and 5 or more gives GRID_3X3. Example: 4 busy bots gives the 2×2 grid. The
            // other modes force their stage regardless of count.
            LauncherGridMode.AUTO -> when {
                busyBots.size >= 5 -> EffectiveStage.GRID_3X3
                busyBots.size >= 2 -> EffectiveStage.GRID_2X2
                else -> EffectiveStage.SINGLE
            }
            LauncherGridMode.SINGLE -> EffectiveStage.SINGLE
            LauncherGridMode.GRID_2X2 -> EffectiveStage.GRID_2X2
            LauncherGridMode.GRID_3X3 -> EffectiveStage.GRID_3X3
        }
    }

    val focusedBot = remember(
        pinnedSorted, busyBots, ui.focusedBotId,
    ) {
        // Fallback chain: the bot with the requested focus id, else the first busy bot, else the
        // main bot, else the first bot. The list is never empty because of the default-bot
        // substitution above, so first() cannot throw here.
        pinnedSorted.find { it.id == ui.focusedBotId }
            ?: busyBots.firstOrNull()
            ?: pinnedSorted.find { it.isMain }
            ?: pinnedSorted.first()
    }

    // needsSetup is true while any readiness item is unmet. It takes priority over every other
    // status-pill label.
    val (readyCount, totalCount) = OnboardingStateMachine.readinessScore(onboardingSnapshot)
    val needsSetup = readyCount < totalCount

    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .background(palette.surfaceBg)
            .pointerInput(hubOpen, commandOpen) {
                var dragSum = 0f
                // delta is in pixels and negative means upward. An upward drag totalling more than
                // 78 px opens the settings sheet, but only when neither sheet is already open. The
                // sum resets after opening so one long swipe does not fire twice.
                detectVerticalDragGestures(
                    onDragStart = { dragSum = 0f },
                    onVerticalDrag = { _, delta ->
                        dragSum += delta
                        if (dragSum < -78f && !hubOpen && !commandOpen) {
                            hubOpen = true
                            dragSum = 0f
                        }
                    },
                )
            },
    ) {
        // 矮屏或接近方形的屏幕使用紧凑布局。
        val compactLayout = if (maxHeight > 520.dp) {
            val aspect = maxWidth.value / maxHeight.value.coerceAtLeast(1f)
            aspect in 0.72f..1.42f
        } else {
            true
        }
        // Switching between single and grid stages crossfades. Changing between the two grid sizes
        // also animates, because the target state changes.
        AnimatedContent(
            targetState = effectiveStage,
            modifier = Modifier.fillMaxSize(),
            transitionSpec = { fadeIn() togetherWith fadeOut() },
            label = "stage_transition",
        ) { stage ->
            BotLauncherStageContent(
                focusedBot, ui, palette, compactLayout,
                onOpenVirtualDisplayPreview, onTakeoverVirtualDisplay, onCloseVirtualDisplay,
                pinnedSorted, onFocusBot, onSelectGridMode,
                isLateNightState, commandBotIdState, commandOpenState,
            )(this, stage)
        }

        // 顶部：状态徽章 + 主题 / 布局切换。
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .statusBarsPadding()
                .padding(
                    horizontal = if (compactLayout) 14.dp else 20.dp,
                    vertical = if (compactLayout) 8.dp else 12.dp,
                )
                .align(Alignment.TopCenter),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Surface(
                modifier = Modifier.clickable {
                    // Tapping the status pill always opens settings on the LOOK tab, whatever tab
                    // was last used.
                    hubTab = HubTab.LOOK
                    hubOpen = true
                },
                shape = RoundedCornerShape(999.dp),
                color = palette.pillBg,
                border = BorderStroke(1.dp, palette.pillBorder),
            ) {
                LauncherStatusPill(busyBots, ui, effectiveStage, focusedBot, needsSetup, palette)()
            }
            Surface(
                shape = RoundedCornerShape(999.dp),
                color = palette.pillBg,
                border = BorderStroke(1.dp, palette.pillBorder),
            ) {
                ThemeAndGridControls(ui, effectiveStage, palette, onCycleTheme, onSelectGridMode)
            }
        }

        // 底部：语音预览、派发状态、指令按钮与设置把手。
        val pressToTalkDensity = LocalDensity.current
        val pressToTalkHaptics = LocalHapticFeedback.current
        // The vertical distance that arms cancel during press-to-talk, converted to pixels so it
        // scales with screen density.
        val pressCancelThresholdPx = with(pressToTalkDensity) { 56.dp.toPx() }
        val voiceUi = ui.voiceState
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .align(Alignment.BottomCenter)
                .navigationBarsPadding()
                .padding(
                    horizontal = if (compactLayout) 16.dp else 22.dp,
                    vertical = if (compactLayout) 10.dp else 14.dp,
                ),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // 语音表达时显示文字预览。
            AnimatedVisibility(
                visible = voiceUi.active || voiceUi.committing || !voiceUi.error.isNullOrBlank(),
                enter = fadeIn() + slideInVertically { it / 3 },
                exit = fadeOut() + slideOutVertically { it / 3 },
            ) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(bottom = 8.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // An error takes precedence over transcripts, and the interim transcript over
                    // the final one. Placeholder text shows only when nothing has been recognized
                    // yet.
                    val previewText = when {
                        !voiceUi.error.isNullOrBlank() -> voiceUi.error
                        voiceUi.interimText.isNotBlank() -> voiceUi.interimText
                        !ui.pendingVoiceText.isNullOrBlank() -> ui.pendingVoiceText
                        voiceUi.committing -> "正在确认…"
                        else -> "正在聆听…"
                    }
                    // Committing is checked before cancelling, so a state with both flags shows
                    // the send hint.
                    val previewSub = when {
                        voiceUi.committing -> "松开即发送"
                        voiceUi.cancelling -> "松开取消"
                        else -> "上滑取消 · 识别完成后填入指令框"
                    }
                    Surface(
                        shape = RoundedCornerShape(14.dp),
                        color = palette.pillBg,
                        border = BorderStroke(1.dp, palette.pillBorder),
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        Column(modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp)) {
                            Text(
                                text = previewText,
                                color = if (!voiceUi.error.isNullOrBlank()) AccentDanger else palette.ink,
                                fontSize = 14.sp,
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 3,
                                fontWeight = FontWeight.SemiBold,
                            )
                            Text(
                                text = previewSub,
                                color = palette.inkMuted,
                                fontSize = 10.5.sp,
                                modifier = Modifier.padding(top = 3.dp),
                            )
                        }
                    }
                }
            }

            // 派发进行中时显示最近一条派发消息。
            val pendingStatus = ui.lastDispatchMessage
            // Hidden while voice input is active so the dispatch line does not stack on the voice
            // preview. It also needs dispatchBusy, so a finished dispatch's message disappears.
            if (!voiceUi.active && !pendingStatus.isNullOrBlank() && ui.dispatchBusy) {
                Text(
                    text = pendingStatus,
                    modifier = Modifier.padding(bottom = 6.dp),
                    color = palette.inkMuted,
                    fontSize = 11.5.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
            }

            // 主指令区：按住说话 + 文字指令。
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Cancelling overrides active and shows the danger color. While active, background
                // and ink use a fixed pair of colors, swapped by palette lightness so they keep
                // contrast.
                val pressToTalkBg = when {
                    voiceUi.cancelling -> AccentDanger
                    voiceUi.active -> if (palette.isLight) Color(0xFF08090B) else Color.White
                    else -> palette.pillBg
                }
                val pressToTalkInk = when {
                    voiceUi.cancelling -> Color.White
                    voiceUi.active -> if (palette.isLight) Color.White else Color(0xFF08090B)
                    else -> palette.ink
                }
                val pressToTalkStroke = if (voiceUi.active) Color.Transparent else palette.pillBorder
                Surface(
                    modifier = Modifier
                        .weight(1f)
                        .height(48.dp)
                        .pointerInput(focusedBot.id) {
                            awaitEachGesture {
                                val down = awaitFirstDown()
                                // Without mic permission the press only asks for permission and
                                // then waits for the finger to lift, so no voice session starts
                                // and no finish call is made.
                                if (!onHasMicPermission()) {
                                    onRequestMicPermission()
                                    waitForUpOrCancellation()
                                    return@awaitEachGesture
                                }
                                val startedAt = System.currentTimeMillis()
                                var dragOffset = 0f
                                pressToTalkHaptics.performHapticFeedback(HapticFeedbackType.LongPress)
                                onStartVoiceHold()

                                // The loop follows only the pointer that started the hold; events
                                // for other pointers are skipped.
                                try {
                                    while (true) {
                                        val event = awaitPointerEvent()
                                        val change = event.changes.firstOrNull { it.id == down.id } ?: continue
                                        if (!change.pressed) {
                                            // Release cancels when the finger ended more than 56
                                            // dp above where it went down, or when the hold lasted
                                            // under 350 ms. Example: a 200 ms tap is cancelled
                                            // even with no drag.
                                            val cancelNow = dragOffset < -pressCancelThresholdPx ||
                                                (System.currentTimeMillis() - startedAt) < 350L
                                            onFinishVoiceHold(focusedBot.id, cancelNow, false)
                                            break
                                        }
                                        // The offset is measured from the down position rather
                                        // than summed, so dragging back down below the threshold
                                        // disarms cancel again.
                                        val delta = change.position.y - down.position.y
                                        dragOffset = delta
                                        // Consumed, so the screen's upward swipe does not open
                                        // the settings sheet while the hold slides to cancel.
                                        change.consume()
                                        // Called on every move, so the cancelling flag and the
                                        // button's danger color follow the finger live.
                                        onVoiceHoldCancelling(delta < -pressCancelThresholdPx)
                                    }
                                } catch (_: Exception) {
                                    // Any exception, including the cancellation raised when the
                                    // gesture coroutine is stopped, ends the session as cancelled,
                                    // so a started hold always gets a finish call.
                                    onFinishVoiceHold(focusedBot.id, true, false)
                                }
                            }
                        },
                    shape = RoundedCornerShape(999.dp),
                    color = pressToTalkBg,
                    border = BorderStroke(1.dp, pressToTalkStroke),
                ) {
                    Row(
                        modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        Icon(
                            imageVector = Icons.Default.Edit,
                            contentDescription = null,
                            tint = pressToTalkInk,
                            modifier = Modifier.size(16.dp),
                        )
                        Text(
                            text = when {
                                voiceUi.cancelling -> "松开取消"
                                voiceUi.committing -> "正在确认…"
                                voiceUi.active -> "松开发送"
                                else -> "按住说话"
                            },
                            color = pressToTalkInk,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.SemiBold,
                            maxLines = 1,
                        )
                    }
                }

                Surface(
                    modifier = Modifier
                        .height(48.dp)
                        .clickable {
                            // Opening from this button always aims at the focused bot, replacing
                            // any earlier sheet target.
                            commandBotId = focusedBot.id
                            commandOpen = true
                        },
                    shape = RoundedCornerShape(999.dp),
                    color = palette.pillBg,
                    border = BorderStroke(1.dp, palette.pillBorder),
                ) {
                    Row(
                        modifier = Modifier.padding(horizontal = 14.dp, vertical = 12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        Icon(
                            imageVector = Icons.Default.Send,
                            contentDescription = null,
                            tint = palette.ink,
                            modifier = Modifier.size(14.dp),
                        )
                        Text(
                            text = "文字指令",
                            color = palette.ink,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.SemiBold,
                            maxLines = 1,
                        )
                    }
                }
            }

            Spacer(Modifier.height(8.dp))

            // 设置面板把手。
            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(999.dp))
                    .clickable { hubOpen = true }
                    .padding(horizontal = 24.dp, vertical = 4.dp),
                contentAlignment = Alignment.Center,
            ) {
                Box(
                    modifier = Modifier
                        .width(40.dp)
                        .height(3.5.dp)
                        .clip(RoundedCornerShape(999.dp))
                        .background(palette.ink.copy(alpha = 0.24f)),
                )
            }
        }

        // 指令面板。
        AnimatedVisibility(
            visible = commandOpen,
            modifier = Modifier.fillMaxSize(),
            enter = fadeIn() + slideInVertically { it / 2 },
            exit = fadeOut() + slideOutVertically { it / 2 },
        ) {
            // Drawn before the settings sheet, so if both are open the settings sheet covers it.
            QuickCommandSheetContent(
                pinnedSorted, focusedBot, ui, palette,
                onHasMicPermission, onRequestMicPermission, onStartVoiceHold, onFinishVoiceHold,
                onFocusBot, onDispatchCommand, commandBotIdState, commandDraftState, commandOpenState,
            )(this)
        }

        // 设置面板。
        AnimatedVisibility(
            visible = hubOpen,
            modifier = Modifier.fillMaxSize(),
            enter = fadeIn() + slideInVertically { it / 2 },
            exit = fadeOut() + slideOutVertically { it / 2 },
        ) {
            // Theme, grid and pin changes are only passed upward, and the screen reflects them
            // once a new ui state comes back.
            BotLauncherControlHubContent(
                ui, pinnedSorted, onboardingSnapshot, palette, compactLayout,
                onSelectTheme, onSelectGridMode, onFocusBot, onTogglePinBot, onToggleDemoSquad,
                onOpenStandbyClock, onOpenSettings, onOpenWizard, onRefresh, onLaunchAppInVirtualDisplay,
                hubTabState, hubOpenState,
            )(this)
        }
    }
}

/*
 * Shows one bot's full-screen animated face and, when the bot is busy or a virtual display is
 * running, a control pill at the bottom of the screen. SingleBotHeroStage resolves a look from the
 * bot's color, id, main flag and theme. It then picks a face mode, where voice state overrides bot
 * status, and springs the face's scale and bias between attention and idle targets. Finally it
 * layers the face canvas under an animated pill that passes the three virtual display callbacks
 * through.
 */

// SINGLE-BOT HERO HELPERS
// =========================================================
@Composable
internal fun SingleBotHeroStage(
    item: PhoneBotItem,
    theme: FaceSurfaceTheme,
    palette: ThemeChromePalette,
    state: TerminalUiState,
    compact: Boolean,
    voiceActive: Boolean,
    onOpenVirtualDisplayPreview: () -> Unit,
    onTakeoverVirtualDisplay: () -> Unit,
    onCloseVirtualDisplay: () -> Unit
) {
    // The engine's FaceMode is computed here and passed down to the canvas.
    val lookConfig = remember(item.id, item.rawColor, item.isMain, palette.isLight) {
        // Runs again only when the id, raw color, main flag or light/dark palette changes;
        // darkSurface is the opposite of palette.isLight.
        BotAvatarShapes.resolveBotLook(
            rawColor = item.rawColor,
            botId = item.id,
            isMain = item.isMain,
            darkSurface = !palette.isLight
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
        voiceActive,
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
                listening = voiceActive && !item.isBusy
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
            look = lookConfig,
            faceSize = attentionScale,
            verticalOffset = attentionBias,
            audioLevel = if (voice.active) voice.level else 0f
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
                border = BorderStroke(1.dp, palette.pillBorder)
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

/*
 * Shows up to count bot tiles in a fixed-column grid that fills the screen inside padding for the
 * system bars, with each tap or long press passed back with its item. Items are taken in list
 * order and laid out left to right, top to bottom. A short grid (fewer rows than columns) sizes
 * its rows to square-ish tiles and is centred vertically, while a taller grid stretches its rows
 * to share the height.
 */

// Lays out the bot tiles of a multi-bot grid in rows and columns inside a padded, full-size box.
@Composable
internal fun MultiBotGridStage(
  columns: Int,
  count: Int,
  items: List<PhoneBotItem>,
  theme: FaceSurfaceTheme,
  palette: ThemeChromePalette,
  compact: Boolean,
  onItemClick: (PhoneBotItem) -> Unit,
  onItemLongClick: (PhoneBotItem) -> Unit,
) {
  // Cached until items or count change; if count is larger than the list, every item is shown.
  val visibleItems = remember(items, count) { items.take(count) }
  val gap = if (columns == 3) 8.dp else 12.dp
  // Rounds up so a partial last row still gets a row, e.g. 5 items in 2 columns gives (5 + 1) / 2
  // = 3 rows.
  val rows = (visibleItems.size + columns - 1) / columns
  Box(
    modifier = Modifier
      .fillMaxSize()
      .background(palette.surfaceBg)
      .statusBarsPadding()
      .navigationBarsPadding()
      .padding(
        start = if (compact) 12.dp else 16.dp,
        end = if (compact) 12.dp else 16.dp,
        top = if (compact) 48.dp else 60.dp,
        bottom = if (compact) 74.dp else 92.dp,
      ),
    contentAlignment = Alignment.Center,
  ) {
    Column(
      modifier = Modifier.fillMaxSize(),
      horizontalAlignment = Alignment.Start,
      verticalArrangement = Arrangement.spacedBy(gap, Alignment.CenterVertically),
    ) {
      // Rows share the height only when rows >= columns; with 2 items in 2 columns there is 1 row,
      // so the row keeps its own height and the Column centres it.
      repeat(rows) { row ->
        Row(
          modifier = Modifier
            .fillMaxWidth()
            .weight(1f, fill = rows >= columns),
          horizontalArrangement = Arrangement.spacedBy(gap),
          verticalAlignment = Alignment.Top,
        ) {
          repeat(columns) { col ->
            val item = visibleItems.getOrNull(row * columns + col)
            // The empty slot takes the same weight as a tile, so the tiles in a short last row
            // stay as wide as those in full rows.
            if (item == null) {
              Spacer(modifier = Modifier.weight(1f))
            } else {
              // Flat index in reading order, e.g. row 1, col 0 with 3 columns gives index 3, so
              // the tile gets seed offset 4.
              val actualIndex = row * columns + col
              val isDense = columns == 3 || compact
              BotGridTile(
                item = item,
                compact = isDense,
                palette = palette,
                seedOffset = actualIndex + 1,
                modifier = Modifier
                  .weight(1f)
                  .fillMaxHeight()
                  .then(if (rows < columns) Modifier.aspectRatio(if (columns == 2) 0.92f else 0.85f) else Modifier),
                onClick = { onItemClick(item) },
                onLongClick = { onItemLongClick(item) },
              )
            }
          }
        }
      }
    }
  }
}

/*
 * Renders one clickable tile of the bot grid from a PhoneBotItem and a theme palette. The bot's
 * look and face mode are computed once and cached with remember. They then drive both the tile
 * tint and the BotSilhouetteFace drawing. The compact flag shrinks the corner radius, padding,
 * pip, face fraction and font sizes together. Busy state also controls three linked things: the
 * tinted surface, the status pip and the stronger status text.
 */

// One composable tile of the bot grid: it draws the tile's surface, the busy marker,
// the silhouette face, and the name and status lines.
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun BotGridTile(
    item: PhoneBotItem,
    compact: Boolean,
    palette: ThemeChromePalette,
    seedOffset: Int,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
    onLongClick: () -> Unit,
) {
    // The look is recomputed only when the id, raw color, main flag or palette lightness changes.
    // darkSurface is the inverse of palette.isLight, so a light palette passes darkSurface = false.
    val look = remember(item.id, item.rawColor, item.isMain, palette.isLight) {
        BotAvatarShapes.resolveBotLook(item.rawColor, item.id, item.isMain, darkSurface = !palette.isLight)
    }
    // The face mode depends only on the status string, so it is cached on status alone.
    val mode = remember(item.status) { BeldazaFaceEngine.mapBotStatusToMode(item.status) }
    val busy = item.isBusy

    // Busy tile: tinted with the bot's body color, border included.
    // Idle tile: the palette's tile colors.
    val tileR = if (compact) 20.dp else 26.dp
    // Alphas are slightly higher on dark palettes, 0.18 against 0.14 for the fill and 0.48 against
    // 0.42 for the border. For example, a busy bot on a light palette gets its body color at 14%
    // for the fill and 42% for the border.
    val tileBg = if (busy) look.bodyColor.copy(alpha = if (palette.isLight) 0.14f else 0.18f) else palette.tileBg
    val tileBorder = if (busy) look.bodyColor.copy(alpha = if (palette.isLight) 0.42f else 0.48f) else palette.tileBorder

    // The clip uses the same rounded shape as the Surface, so the click feedback stays within the
    // rounded corners. Both tap and long press are routed through combinedClickable.
    Surface(
        modifier = modifier
            .clip(RoundedCornerShape(tileR))
            .combinedClickable(
                onClick = onClick,
                onLongClick = onLongClick,
            ),
        shape = RoundedCornerShape(tileR),
        color = tileBg,
        border = BorderStroke(1.dp, tileBorder),
    ) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(
                    horizontal = if (compact) 6.dp else 12.dp,
                    vertical = if (compact) 8.dp else 12.dp,
                ),
        ) {
            // Status pip
            if (busy) {
                // The pip exists only while the bot is busy. It uses AccentWarn when the status is
                // exactly waiting_approval, and the bot's body color otherwise.
                Box(
                    Modifier
                        .align(Alignment.TopEnd)
                        .size(if (compact) 6.dp else 8.dp)
                        .clip(CircleShape)
                        .background(if (item.status == "waiting_approval") AccentWarn else look.bodyColor),
                )
            }

            Column(
                modifier = Modifier.fillMaxSize(),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.SpaceBetween,
            ) {
                // Face — drops into a fixed 1:1 box
                Box(
                    modifier = Modifier.weight(1f).fillMaxWidth(),
                    contentAlignment = Alignment.Center,
                ) {
                    // The face takes the weighted space above the text and fills 84% of it when
                    // compact, 78% otherwise, kept square by aspectRatio. seedOffset is passed
                    // straight through as the animation seed.
                    BotSilhouetteFace(
                        look = look,
                        mode = mode,
                        modifier = Modifier
                            .fillMaxSize(if (compact) 0.84f else 0.78f)
                            .aspectRatio(1f),
                        darkSurface = !palette.isLight,
                        seedOffset = seedOffset,
                    )
                }

                // Text
                Column(
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Top,
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Text(
                        text = item.name,
                        color = palette.ink,
                        fontWeight = FontWeight.SemiBold,
                        fontSize = if (compact) 11.sp else 13.5.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // Any non-blank taskSummary is always shown. Only a blank summary falls back
                    // to a label derived from the status.
                    val dashStatus = item.taskSummary.ifBlank {
                        when {
                            // Idle bots show a completed label when the status is delighted or
                            // success, and a standby label for any other status. Busy bots get
                            // statusLabelZh(status, false).
                            !busy -> if (item.status == "delighted" || item.status == "success") "已完成" else "待命"
                            else -> statusLabelZh(item.status, false)
                        }
                    }
                    // Busy tiles draw the status in ink at 82% alpha, and idle tiles use inkMuted.
                    Text(
                        text = dashStatus,
                        color = if (busy) palette.ink.copy(alpha = 0.82f) else palette.inkMuted,
                        fontSize = if (compact) 9.5.sp else 11.5.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
        }
    }
}

/*
 * Draws the voice dictation strip shown while the user speaks to a bot, driven entirely by one
 * VoiceDictationState snapshot. The cancelling flag restyles the whole strip: danger-colored fill,
 * no border and white text. The active flag, when not cancelling, adds the level bars. The
 * remaining fields decide which single message appears below them.
 */

// The live voice whisper strip: a pill-shaped bar that shows a level meter
// and the current dictation text.
@Composable
fun LiveVoiceWhisperStrip(
    voice: VoiceDictationState,
    targetBotName: String,
    palette: ThemeChromePalette,
    modifier: Modifier = Modifier,
) {
    // Cancelling overrides the palette colors so the cancel state stands out from normal
    // listening.
    val containerColor =
        if (voice.cancelling) AccentDanger.copy(alpha = 0.9f) else palette.pillBg
    val borderStroke = BorderStroke(
        1.dp,
        if (voice.cancelling) Color.Transparent else palette.pillBorder,
    )
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(20.dp),
        color = containerColor,
        border = borderStroke,
    ) {
        Column(
            modifier = Modifier
                .padding(horizontal = 16.dp, vertical = 12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The meter is hidden while cancelling, leaving only the cancel message in the strip.
            if (voice.active && !voice.cancelling) {
                Row(
                    modifier = Modifier.height(22.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    // Eleven multipliers, symmetric and peaking in the middle, give the row of
                    // bars a centered hump shape for any level.
                    val multipliers = floatArrayOf(0.35f, 0.55f, 0.78f, 0.92f, 1f, 0.88f, 1f, 0.92f, 0.78f, 0.55f, 0.35f)
                    for (index in multipliers.indices) {
                        val multiplier = multipliers[index]
                        // Even indexes get an extra 0.85 scale so neighbouring bars differ in
                        // height. For example, level 0.5 at index 4 (multiplier 1) gives 0.5 × 1 ×
                        // 0.85 = 0.425.
                        val base = voice.level * multiplier * (if (index % 2 == 0) 0.85f else 1f)
                        // The 0.22 offset keeps bars visible in silence: level 0 gives 0.22, which
                        // is 4.4dp of the 20dp maximum. Continuing the example above, 0.425 + 0.22
                        // = 0.645, or about 12.9dp. Level 1 at index 5 gives 0.88 + 0.22 = 1.10,
                        // which is clamped to 1, the full 20dp.
                        val barHeight = (base + 0.22f).coerceIn(0.18f, 1f)
                        Box(
                            modifier = Modifier
                                .width(3.dp)
                                .height(20.dp * barHeight)
                                .clip(RoundedCornerShape(999.dp))
                                .background(palette.ink.copy(alpha = 0.85f)),
                        )
                    }
                }
            }
            Text(
                text = when {
                    voice.cancelling -> "松手取消本次语音"
                    !voice.error.isNullOrBlank() -> voice.error
                    voice.interimText.isNotBlank() -> voice.interimText
                    voice.committing -> "正在整理最后一字…"
                    else -> "正在听你对 $targetBotName 说…"
                },
                color = if (voice.cancelling) Color.White else palette.ink,
                fontSize = 13.5.sp,
                fontWeight = if (voice.interimText.isNotBlank()) FontWeight.Medium else FontWeight.Normal,
                textAlign = TextAlign.Center,
                maxLines = 3,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

/*
 * Draws a modal task-dispatch sheet over a dimmed backdrop and hands every user action back
 * through the caller's callbacks. Its only local state is remembered scroll positions, the fixed
 * quick-prompt list and one cached avatar look per bot. Bots, the selected id, the draft, the busy
 * flag, the voice state and the palette come in as parameters. Selection, edits, sends, voice
 * holds and dismissal go out through callbacks. Both voice zones share one VoiceDictationState and
 * the same permission, recording and finish callbacks, so either half drives the same dictation
 * into the same draft.
 */

// Bottom sheet for dispatching a task: a title row, bot chips, quick prompts and the voice panel.
@Composable
fun QuickCommandOverlay(
    bots: List<PhoneBotItem>,
    selectedBotId: String?,
    draft: String,
    busy: Boolean,
    voice: VoiceDictationState,
    palette: ThemeChromePalette,
    onSelectBot: (String) -> Unit,
    onDraftChange: (String) -> Unit,
    onHasMicPermission: () -> Boolean,
    onRequestMicPermission: () -> Unit,
    onStartVoiceHold: () -> Unit,
    onFinishVoiceHoldToDraft: (Boolean) -> Unit,
    onSend: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // The haptic handle is read here, during composition, because the recording lambdas below run
    // later from input handling, where a CompositionLocal cannot be read.
    val haptic = LocalHapticFeedback.current
    // With no keys, the prompt list is built once and kept for as long as this overlay stays in
    // composition; each string is sent exactly as written.
    val quickPrompts = remember {
        listOf(
            "帮我总结今天的重要消息",
            "打开美团看看附近咖啡优惠",
            "查一下我今天的日程安排",
            "帮我打个电话确认一下快递",
        )
    }

    // The backdrop fills the screen with black at 45% alpha, and a tap on it calls onDismiss.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.45f))
            .clickable { onDismiss() },
        contentAlignment = Alignment.TopStart,
    ) {
        // imePadding lifts the sheet above the soft keyboard while the draft field has focus, and
        // navigationBarsPadding keeps it clear of the system navigation bar; only the top corners
        // are rounded so it reads as a bottom sheet.
        Surface(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .imePadding()
                .navigationBarsPadding()
                .clickable(enabled = false) { },
            shape = RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp),
            color = palette.sheetBg,
            border = BorderStroke(1.dp, palette.pillBorder),
        ) {
            Column(
                modifier = Modifier.padding(horizontal = 18.dp, vertical = 16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // The title row puts the heading at the start and a text link at the end; the link
                // calls the same onDismiss as the backdrop.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text("派发任务", color = palette.ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                    Text("收起", modifier = Modifier.clickable { onDismiss() }, color = palette.inkMuted, fontSize = 12.5.sp)
                }
                // The chip row scrolls sideways, so any number of bots fits on one line without
                // wrapping.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // remember inside forEach is cached by position, so keying it on item.id and
                    // the look inputs recomputes the look whenever a different bot lands in that
                    // slot or the theme flips. darkSurface is simply the inverse of palette.isLight.
                    bots.forEach { item ->
                        val look = remember(item.id, item.rawColor, item.isMain, palette.isLight) {
                            BotAvatarShapes.resolveBotLook(
                                rawColor = item.rawColor,
                                botId = item.id,
                                isMain = item.isMain,
                                darkSurface = !palette.isLight,
                            )
                        }
                        // Selection is plain id equality. A null selectedBotId highlights no chip,
                        // and two items sharing an id would both highlight.
                        val selected = item.id == selectedBotId
                        // A selected chip takes the bot's own body color for both fill and border,
                        // while an unselected one uses the neutral card and pill colors; the
                        // 999.dp radius clamps to a full pill.
                        Surface(
                            modifier = Modifier.clickable { onSelectBot(item.id) },
                            shape = RoundedCornerShape(999.dp),
                            color = if (selected) look.bodyColor else palette.sheetCard,
                            border = BorderStroke(1.dp, if (selected) look.bodyColor else palette.pillBorder),
                        ) {
                            Row(
                                modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
                                horizontalArrangement = Arrangement.spacedBy(6.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                BotSilhouetteFace(
                                    look = look,
                                    mode = when {
                                        selected -> FaceMode.GREET
                                        item.status == "running" -> FaceMode.THINKING
                                        item.status == "error" -> FaceMode.ERROR
                                        else -> FaceMode.IDLE
                                    },
                                    modifier = Modifier.size(20.dp),
                                )
                                // Selected chips use white text over the bot color. Names are held
                                // to one line and ellipsized, so long names don't stretch the chip
                                // height.
                                Text(
                                    text = item.name,
                                    color = if (selected) Color.White else palette.ink,
                                    fontSize = 12.sp,
                                    fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Medium,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis,
                                )
                            }
                        }
                    }
                }
                // Quick prompts scroll sideways like the bot chips.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // A tap passes the prompt text straight to onSend without touching the draft;
                    // the busy and selection checks in canSend below gate only the send button.
                    quickPrompts.forEach { prompt ->
                        Surface(
                            modifier = Modifier.clickable { onSend(prompt) },
                            shape = RoundedCornerShape(12.dp),
                            color = palette.sheetCard,
                            border = BorderStroke(1.dp, palette.pillBorder),
                        ) {
                            // The 240.dp width cap makes long prompts wrap onto extra lines
                            // instead of widening the card indefinitely.
                            Text(
                                text = prompt,
                                modifier = Modifier
                                    .widthIn(max = 240.dp)
                                    .padding(horizontal = 10.dp, vertical = 8.dp),
                                color = palette.ink,
                                fontSize = 12.sp,
                                lineHeight = 15.sp,
                            )
                        }
                    }
                }

                // This card groups the voice panel header, the two hold zones and the text input
                // with its send button.
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(18.dp),
                    color = palette.sheetCard,
                    border = BorderStroke(1.dp, palette.pillBorder),
                ) {
                    Column(
                        modifier = Modifier.padding(12.dp),
                        verticalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                                Text(
                                    "语音输入面板",
                                    color = palette.ink,
                                    fontSize = 12.5.sp,
                                    fontWeight = FontWeight.SemiBold,
                                )
                                Text(
                                    "按住上下半区都可以录音，语音结果仍保留在主界面底部输入栏。",
                                    color = palette.inkMuted,
                                    fontSize = 11.sp,
                                    lineHeight = 15.sp,
                                )
                            }
                            // The badge is a static label with no click handler.
                            Surface(
                                shape = RoundedCornerShape(10.dp),
                                color = palette.iconBg,
                            ) {
                                Text(
                                    text = "合并进入输入栏",
                                    modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
                                    color = palette.iconTint,
                                    fontSize = 10.sp,
                                    fontWeight = FontWeight.Medium,
                                )
                            }
                        }

                        // The upper zone echoes the current draft in its hint when the draft has
                        // non-blank text, e.g. "当前草稿：买咖啡", and otherwise shows the default hint.
                        // It uses the light style with palette.ink as its accent.
                        VoiceHoldZone(
                            modifier = Modifier.fillMaxWidth(),
                            title = "按住上半区说话",
                            hint = if (draft.isNotBlank()) "当前草稿：$draft" else "语音结果会保留在主界面底部输入栏",
                            dark = false,
                            accent = palette.ink,
                            voiceState = voice,
                            onShouldStart = onHasMicPermission,
                            onRequestPermission = onRequestMicPermission,
                            onStartRecording = {
                                haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                                onStartVoiceHold()
                            },
                            onFinishToDraft = onFinishVoiceHoldToDraft,
                        )

                        // The lower zone receives the same voice state and callbacks as the upper
                        // one and differs only in title, fixed hint, dark style and white accent.
                        // Its start lambda likewise fires a long-press haptic before
                        // onStartVoiceHold, so both halves give the same feedback.
                        VoiceHoldZone(
                            modifier = Modifier.fillMaxWidth(),
                            title = "按住下半区说话",
                            hint = "适合长任务或要转发到邮件/文档的表达",
                            dark = true,
                            accent = Color.White,
                            voiceState = voice,
                            onShouldStart = onHasMicPermission,
                            onRequestPermission = onRequestMicPermission,
                            onStartRecording = {
                                haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                                onStartVoiceHold()
                            },
                            onFinishToDraft = onFinishVoiceHoldToDraft,
                        )

                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // The field is fully controlled: it shows only the draft passed in,
                            // and each keystroke goes through onDraftChange, so nothing changes
                            // unless the caller updates the draft. It is disabled while busy, and
                            // weight(1f) gives it all the width the send button leaves.
                            OutlinedTextField(
                                value = draft,
                                onValueChange = onDraftChange,
                                modifier = Modifier.weight(1f),
                                enabled = !busy,
                                placeholder = { Text("输入任务，或按住上方区域说话", fontSize = 11.sp) },
                            )
                            // Sending needs a target bot, some text and no task in flight.
                            val canSend = !busy && draft.isNotBlank() && selectedBotId != null
                            // When canSend is false the button ignores taps and falls back to
                            // iconBg. When enabled it sends the draft exactly as typed, with
                            // surrounding whitespace kept; isNotBlank only rules out an
                            // all-whitespace draft.
                            Surface(
                                modifier = Modifier.clickable(enabled = canSend) { onSend(draft) },
                                shape = RoundedCornerShape(18.dp),
                                color = if (canSend) palette.activeChip else palette.iconBg,
                            ) {
                                // The label switches to the in-progress text while busy, and
                                // activeText is used as the text color in both states.
                                Text(
                                    text = if (busy) "发送中" else "发送",
                                    modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp),
                                    color = palette.activeText,
                                    fontSize = 11.sp,
                                    fontWeight = FontWeight.SemiBold,
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

/*
 * Shows the control hub as a bottom sheet over a dimmed backdrop, with three tabs chosen by
 * activeTab. The caller owns the tab, theme, grid mode and bot state and receives every change
 * through the callbacks. The sheet itself keeps only the installed-app list and its icons. Those
 * load lazily the first time the apps tab is shown, and then stay for as long as the overlay
 * remains composed.
 */

// Control hub overlay: loads the installed apps and their icons when the apps tab
// is shown, then lays out the scrim, the bottom sheet, the tab row and the tab body.
@Composable
fun ControlHubOverlay(
    ui: TerminalUiState,
    bots: List<PhoneBotItem>,
    snapshot: OnboardingSnapshot,
    activeTab: HubTab,
    palette: ThemeChromePalette,
    compact: Boolean,
    onSelectTab: (HubTab) -> Unit,
    onSelectTheme: (FaceSurfaceTheme) -> Unit,
    onSelectGridMode: (LauncherGridMode) -> Unit,
    onFocusBot: (String) -> Unit,
    onTogglePinBot: (String) -> Unit,
    onToggleDemoSquad: (enabled: Boolean) -> Unit,
    onOpenStandbyClock: () -> Unit,
    onOpenSettings: () -> Unit,
    onOpenWizard: () -> Unit,
    onRefresh: () -> Unit,
    onLaunchAppInVirtualDisplay: (packageName: String, label: String) -> Unit,
    onDismiss: () -> Unit,
) {
    val ctx = LocalContext.current
    // Remembered without keys, so the list survives recomposition and tab switches but starts
    // empty again whenever the overlay leaves composition and returns.
    val apps = remember { mutableStateOf(emptyList<LauncherAppEntry>()) }
    // Keyed by package name. Apps outside the preloaded slice, or whose icon load returned null,
    // have no entry here.
    val icons = remember { mutableStateOf(emptyMap<String, ImageBitmap>()) }

    // Keyed on activeTab, so any running load is cancelled and the block restarts every time the
    // user changes tab.
    LaunchedEffect(activeTab) {
        if (activeTab != HubTab.APPS) return@LaunchedEffect
        // Skips reloading once a list exists. If loadApps returns an empty list, the load runs
        // again on the next visit to the apps tab.
        if (apps.value.isNotEmpty()) return@LaunchedEffect
        val loaded = InstalledAppsRepository.loadApps(ctx)
        // Published before icons are fetched, so the grid shows app entries first and their icons
        // appear later in one step.
        apps.value = loaded
        // Only the first 40 apps get their icons preloaded.
        val iconMap = mutableMapOf<String, ImageBitmap>()
        loaded.take(40).forEach { e ->
            InstalledAppsRepository.loadIcon(ctx, e.packageName)?.let { iconMap[e.packageName] = it }
        }
        // Assigned once after the loop, so none of the preloaded icons shows until all of them
        // have been fetched.
        icons.value = iconMap
    }

    // The scrim covers the whole screen at 48% black, and a tap on it calls onDismiss.
    Box(
        modifier =
            Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = 0.48f))
                .clickable(onClick = onDismiss),
    ) {
        val sheetShape = RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp)
        // The sheet is taller on compact screens. With a 1000 px tall area it is 860 px when
        // compact is true and 760 px otherwise, measured before navigation bar padding.
        Surface(
            modifier =
                Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .fillMaxHeight(if (compact) 0.86f else 0.76f)
                    .navigationBarsPadding()
                    .clickable(enabled = false, onClick = {}),
            shape = sheetShape,
            color = palette.sheetBg,
            border = BorderStroke(1.dp, palette.pillBorder),
        ) {
            Column(
                modifier =
                    Modifier
                        .fillMaxSize()
                        .padding(horizontal = 18.dp, vertical = 12.dp),
            ) {
                // This 38 by 4 dp pill is a drag-handle look-alike. It has no gesture handling and
                // only dismisses on tap.
                Box(
                    modifier =
                        Modifier
                            .align(Alignment.CenterHorizontally)
                            .width(38.dp)
                            .height(4.dp)
                            .clip(RoundedCornerShape(999.dp))
                            .background(palette.ink.copy(alpha = 0.22f))
                            .clickable(onClick = onDismiss),
                )
                Spacer(Modifier.height(12.dp))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                        // Pills follow the declaration order of HubTab, so reordering the enum
                        // reorders the tabs.
                        HubTab.entries.forEach { t ->
                            val selected = t == activeTab
                            Surface(
                                modifier = Modifier.clickable { onSelectTab(t) },
                                shape = RoundedCornerShape(999.dp),
                                color =
                                    if (selected) {
                                        // The selected pill inverts against the palette:
                                        // near-black on light themes and white on dark ones. Its
                                        // border turns transparent so it reads as a solid chip.
                                        if (palette.isLight) Color(0xFF0C0F16) else Color.White
                                    } else {
                                        palette.sheetCard
                                    },
                                border = BorderStroke(1.dp, if (selected) Color.Transparent else palette.pillBorder),
                            ) {
                                ControlHubTabLabel(t, selected, palette)()
                            }
                        }
                    }
                    // This text is a settings shortcut on the right end of the row. SpaceBetween
                    // pushes it away from the tab pills.
                    Text(
                        "设置",
                        modifier =
                            Modifier
                                .clickable(onClick = onOpenSettings)
                                .padding(horizontal = 6.dp, vertical = 4.dp),
                        color = palette.inkMuted,
                        fontSize = 12.5.sp,
                        fontWeight = FontWeight.Medium,
                    )
                }
                Spacer(Modifier.height(14.dp))
                // Branches over every HubTab entry, so adding an entry to the enum needs a new
                // branch here as well as the pill it gets automatically.
                when (activeTab) {
                    HubTab.LOOK -> {
                        // weight(1f) lets each tab body fill the height left in the Column below
                        // the header, keeping scrolling inside the sheet.
                        LazyColumn(
                            modifier = Modifier.weight(1f),
                            verticalArrangement = Arrangement.spacedBy(14.dp),
                            contentPadding = PaddingValues(bottom = 12.dp),
                        ) {
                            item {
                                themePickerItem(palette, ui, onSelectTheme)
                            }
                            item {
                                gridModeItem(palette, ui, onSelectGridMode)
                            }
                            item {
                                demoSquadItem(palette, ui, onToggleDemoSquad)
                            }
                            item {
                                sectionDividerItem(palette)
                            }
                            // Bot ids serve as lazy-list keys, and Compose rejects duplicate keys,
                            // so ids must be unique within bots.
                            items(bots, key = { it.id }) { bot ->
                                botItem(bot, palette, ui, onFocusBot, onTogglePinBot)
                            }
                            item {
                                // The standby entry always comes last, after every bot row. It
                                // carries the clock, wizard and refresh actions along with the
                                // onboarding snapshot.
                                standbyItem(onOpenStandbyClock, palette, snapshot, onOpenWizard, onRefresh)
                            }
                        }
                    }
                    HubTab.APPS -> {
                        // This hint line above the grid is fixed text. It is shown even while the
                        // app list is still empty.
                        Text(
                            "点按正常打开 · 长按交给 Beldaza 在后台虚拟屏运行",
                            color = palette.inkMuted,
                            fontSize = 11.5.sp,
                        )
                        Spacer(Modifier.height(10.dp))
                        // Compact screens get four columns and other screens five, with fixed 12 dp
                        // row gaps and 8 dp column gaps.
                        LazyVerticalGrid(
                            columns = GridCells.Fixed(if (compact) 4 else 5),
                            modifier = Modifier.weight(1f),
                            verticalArrangement = Arrangement.spacedBy(12.dp),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            // Package names are the keys, so the loaded list must not repeat a
                            // package. Each cell receives the icons state itself and reads the
                            // latest map when the icons arrive.
                            items(
                                apps.value.size,
                                key = { apps.value[it].packageName },
                                itemContent = { ControlHubAppItem(apps.value, onLaunchAppInVirtualDisplay, ctx, palette, icons)(this, it) },
                            )
                        }
                    }
                    HubTab.ACTIVITY -> {
                        LazyColumn(
                            modifier = Modifier.weight(1f),
                            verticalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            // When there are no recent activities, the list holds a single hint
                            // item instead of rows.
                            if (ui.recentActivities.isEmpty()) {
                                item {
                                    activityEmptyHint(palette)
                                }
                            } else {
                                // One 24-hour hour:minute formatter in the default locale is built
                                // here and shared by every row in this pass. For example, 2:05 pm
                                // renders as 14:05.
                                val fmt = SimpleDateFormat("HH:mm", Locale.getDefault())
                                items(
                                    ui.recentActivities.size,
                                    key = { ui.recentActivities[it].id },
                                    itemContent = { ControlHubRecordItem(ui.recentActivities, palette, fmt)(this, it) },
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

/*
 * Helpers that map a bot status string to a Chinese label and read the device clock, both for
 * display and for a late-night check.
 */

private fun statusLabelZh(status: String, vdActive: Boolean): String {
    // An active virtual display outranks any status.
    if (vdActive) return "虚拟屏操作中"
    // Matching ignores case, and any unlisted or empty status gets the idle label.
    return when (status.lowercase()) {
        "thinking", "starting", "running" -> "思考中"
        "streaming" -> "输出中"
        "waiting_input", "waiting_approval" -> "等你确认"
        "success", "completed", "delighted" -> "已完成"
        "failed", "error" -> "遇到问题"
        "queued", "waiting" -> "排队中"
        "ringing" -> "通话中"
        "executing", "tool", "working" -> "干活中"
        else -> "待命"
    }
}

fun formatNowClock(): String =
    SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date())

// Late night runs from 23:00 until 06:00.
private fun isLateNightHour(): Boolean {
    val hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
    // The night wraps past midnight, so either bound is enough: hours 23 and 2 pass, and 6 fails.
    return hour >= 23 || hour < 6
}

// Stands in for the account's main bot while the relay has listed none.
fun defaultMainBeldazaBot(): PhoneBotItem =
    PhoneBotItem(id = "beldaza", name = "Beldaza", rawColor = "", isMain = true)

// The hero pill: the bot's colour dot, name and what it is doing. While the background virtual
// display runs, a tap on the text opens its preview and the two labels take over or end it.
@Composable
private fun BotHeroPillContent(
    item: PhoneBotItem,
    palette: ThemeChromePalette,
    virtualMode: Boolean,
    lookConfig: ResolvedBotLook,
    state: TerminalUiState,
    onOpenVirtualDisplayPreview: () -> Unit,
    onTakeoverVirtualDisplay: () -> Unit,
    onCloseVirtualDisplay: () -> Unit,
) {
    Row(
        modifier = Modifier.padding(horizontal = 14.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.size(10.dp).clip(CircleShape).background(lookConfig.bodyColor))
        Column(Modifier.weight(1f).clickable(enabled = virtualMode, onClick = onOpenVirtualDisplayPreview)) {
            Text(item.name, color = palette.ink, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
            Text(
                text = item.subtitle.ifBlank {
                    item.taskSummary.ifBlank { statusLabelZh(item.status, state.shellState.virtualDisplayActive) }
                },
                color = palette.inkMuted,
                fontSize = 11.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        if (virtualMode) {
            Box(Modifier.clickable(onClick = onTakeoverVirtualDisplay)) { SingleBotHeroStageTakeOverLabel(palette) }
            Box(Modifier.clickable(onClick = onCloseVirtualDisplay)) { SingleBotHeroStageEndLabel(palette) }
        }
    }
}

// One hold-to-talk half of the command sheet, light or dark with the given accent. While dictation
// runs, the hint line shows the interim text.
@Composable
private fun VoiceHoldZone(
    modifier: Modifier,
    title: String,
    hint: String,
    dark: Boolean,
    accent: Color,
    voiceState: VoiceDictationState,
    onShouldStart: () -> Boolean,
    onRequestPermission: () -> Unit,
    onStartRecording: () -> Unit,
    onFinishToDraft: (Boolean) -> Unit,
) {
    val haptic = LocalHapticFeedback.current
    Surface(
        modifier = modifier.pointerInput(Unit) {
            holdToTalkGesture(onShouldStart, onRequestPermission, haptic, onStartRecording, onFinishToDraft)
        },
        shape = RoundedCornerShape(16.dp),
        color = if (dark) Color(0xFF0C0F16) else accent.copy(alpha = 0.06f),
        border = BorderStroke(1.dp, accent.copy(alpha = if (voiceState.active) 0.6f else 0.16f)),
    ) {
        Column(Modifier.padding(horizontal = 14.dp, vertical = 12.dp)) {
            Text(title, color = accent, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            Text(
                text = voiceState.interimText.takeIf { voiceState.active && it.isNotBlank() } ?: hint,
                color = accent.copy(alpha = 0.7f),
                fontSize = 11.sp,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}
