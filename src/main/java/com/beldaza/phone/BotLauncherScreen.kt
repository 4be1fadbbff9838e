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
    var hubOpen by remember { mutableStateOf(debugDestination == "hub") }
    var hubTab by remember { mutableStateOf(HubTab.LOOK) }
    var commandOpen by remember { mutableStateOf(debugDestination == "command") }
    // Seeded once from the focused bot and changed afterwards only by the taps that open the
    // command sheet or pick a bot. A later change to ui.focusedBotId does not reset it.
    var commandBotId by remember { mutableStateOf(ui.focusedBotId) }
    var commandDraft by remember { mutableStateOf("") }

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
    var isLateNight by remember { mutableStateOf(isLateNightHour()) }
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
            if ((item.isMain || index == 0) && ui.shellState.virtualDisplayActive && !item.isBusy) {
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

    val visibleBots = remember(pinnedSorted) {
        // Only busy bots count as visible. This count drives both the AUTO stage choice and the
        // "busy N" pill.
        pinnedSorted.filter { it.isBusy }
    }
    // The key includes pinnedSorted.size even though the body reads only gridMode and
    // visibleBots.size.
    val effectiveStage: EffectiveStage = remember(ui.gridMode, visibleBots.size, pinnedSorted.size) {
        when (ui.gridMode) {
            // AUTO scales with the number of busy bots: 0 or 1 gives SINGLE, 2 to 4 gives
            // GRID_2X2, and 5 or more gives GRID_3X3. Example: 4 busy bots gives the 2×2 grid. The
            // other modes force their stage regardless of count.
            LauncherGridMode.AUTO -> when {
                visibleBots.size >= 5 -> EffectiveStage.GRID_3X3
                visibleBots.size >= 2 -> EffectiveStage.GRID_2X2
                else -> EffectiveStage.SINGLE
            }
            LauncherGridMode.SINGLE -> EffectiveStage.SINGLE
            LauncherGridMode.GRID_2X2 -> EffectiveStage.GRID_2X2
            LauncherGridMode.GRID_3X3 -> EffectiveStage.GRID_3X3
        }
    }

    val focusedBot = remember(
        pinnedSorted, visibleBots, ui.focusedBotId,
    ) {
        // Fallback chain: the bot with the requested focus id, else the first busy bot, else the
        // main bot, else the first bot. The list is never empty because of the default-bot
        // substitution above, so first() cannot throw here.
        pinnedSorted.find { it.id == ui.focusedBotId }
            ?: visibleBots.firstOrNull()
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
            when (stage) {
                EffectiveStage.SINGLE -> {
                    SingleStageView(
                        bot = focusedBot,
                        ui = ui,
                        palette = palette,
                        compactLayout = compactLayout,
                        isLateNight = isLateNight,
                        onOpenVirtualDisplayPreview = onOpenVirtualDisplayPreview,
                        onTakeoverVirtualDisplay = onTakeoverVirtualDisplay,
                        onCloseVirtualDisplay = onCloseVirtualDisplay,
                        onCallTap = {
                            commandBotId = focusedBot.id
                            commandOpen = true
                        },
                    )
                }

                EffectiveStage.GRID_2X2, EffectiveStage.GRID_3X3 -> {
                    // The grid receives the whole sorted list, idle bots included, not only the
                    // busy ones used for the stage choice.
                    GridStageView(
                        bots = pinnedSorted,
                        focusedBotId = focusedBot.id,
                        showVirtualShadow = ui.shellState.virtualDisplayActive,
                        palette = palette,
                        gridMode = stage,
                        onFocus = { nextBot ->
                            onFocusBot(nextBot.id)
                            commandBotId = nextBot.id
                        },
                        onSelectGridMode = onSelectGridMode,
                    )
                }
            }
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
                // The first matching case wins. Example: setup complete, 3 busy bots and an active
                // background screen gives "忙碌 3", because the busy count is checked before the
                // background screen.
                val modeLabel = when {
                    needsSetup -> "待设置"
                    visibleBots.isNotEmpty() -> "忙碌 ${visibleBots.size}"
                    ui.shellState.virtualDisplayActive -> "后台"
                    effectiveStage == EffectiveStage.SINGLE && focusedBot.isMain -> "主猫"
                    else -> "表盘"
                }
                Text(
                    text = modeLabel,
                    modifier = Modifier.padding(horizontal = 11.dp, vertical = 6.dp),
                    color = palette.inkMuted,
                    fontSize = 10.sp,
                    maxLines = 1,
                )
            }
            Surface(
                shape = RoundedCornerShape(999.dp),
                color = palette.pillBg,
                border = BorderStroke(1.dp, palette.pillBorder),
            ) {
                Row(
                    modifier = Modifier.padding(horizontal = 11.dp, vertical = 6.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        text = when (effectiveStage) {
                            EffectiveStage.SINGLE -> "单屏"
                            EffectiveStage.GRID_2X2 -> "2×2"
                            EffectiveStage.GRID_3X3 -> "3×3"
                        },
                        modifier = Modifier.clickable {
                            // Steps to the next LauncherGridMode by ordinal and wraps from the
                            // last value back to the first. It advances from ui.gridMode, not from
                            // the displayed stage.
                            val modes = LauncherGridMode.values()
                            onSelectGridMode(modes[(ui.gridMode.ordinal + 1) % modes.size])
                        },
                        color = palette.inkMuted,
                        fontSize = 10.sp,
                    )
                    Text(
                        text = "主题",
                        modifier = Modifier.clickable { onCycleTheme() },
                        color = palette.inkMuted,
                        fontSize = 10.sp,
                    )
                }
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
                        !voiceUi.interimTranscript.isNullOrBlank() -> voiceUi.interimTranscript
                        !voiceUi.finalTranscript.isNullOrBlank() -> voiceUi.finalTranscript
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
            CommandSheet(
                palette = palette,
                ui = ui,
                bots = pinnedSorted,
                botId = commandBotId,
                onSelectBot = { id ->
                    onFocusBot(id)
                    commandBotId = id
                },
                onDismiss = { commandOpen = false; commandDraft = "" },
                draft = commandDraft,
                onDraftChange = { commandDraft = it },
                isBusy = ui.dispatchBusy,
                lastMessage = ui.lastDispatchMessage,
                onHasMicPermission = onHasMicPermission,
                onRequestMicPermission = onRequestMicPermission,
                onStartVoiceHold = onStartVoiceHold,
                onFinishVoiceHold = onFinishVoiceHold,
                onSubmit = { text ->
                    if (text.isNotBlank()) {
                        // Blank text is ignored and leaves the sheet open. An empty target id
                        // falls back to the focused bot, and after sending, the sheet closes and
                        // the draft clears.
                        onDispatchCommand(commandBotId.ifBlank { focusedBot.id }, text)
                        commandOpen = false
                        commandDraft = ""
                    }
                },
            )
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
            SettingsPatchSheet(
                palette = palette,
                tab = hubTab,
                onSelectTab = { hubTab = it },
                onDismiss = { hubOpen = false },
                ui = ui,
                bots = pinnedSorted,
                onboardingSnapshot = onboardingSnapshot,
                compactLayout = compactLayout,
                onSelectTheme = { onSelectTheme(it) },
                onSelectGridMode = { onSelectGridMode(it) },
                onFocusBot = onFocusBot,
                onTogglePin = { onTogglePinBot(it) },
                onToggleDemoSquad = onToggleDemoSquad,
                onOpenStandbyClock = onOpenStandbyClock,
                onOpenSettings = onOpenSettings,
                onOpenWizard = onOpenWizard,
                onRefresh = onRefresh,
                onLaunchAppInVirtualDisplay = onLaunchAppInVirtualDisplay,
            )
        }
    }
}
