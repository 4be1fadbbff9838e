/*
 * Draws a modal task-dispatch sheet over a dimmed backdrop and hands every user action back
 * through the caller's callbacks. Its only local state is remembered scroll positions, the fixed
 * quick-prompt list and one cached avatar look per bot. Bots, the selected id, the draft, the busy
 * flag, the voice state and the palette come in as parameters. Selection, edits, sends, voice
 * holds and dismissal go out through callbacks. Both voice zones share one VoiceDictationState and
 * the same permission, recording and finish callbacks, so either half drives the same dictation
 * into the same draft.
 */
package com.beldaza.phone

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.beldaza.phone.face.BotAvatarShapes
import com.beldaza.phone.voice.VoiceDictationState

// Bottom sheet for dispatching a task: a title row, bot chips, quick prompts and the voice panel.
@Composable
private fun QuickCommandOverlay(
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
                    // slot or the theme flips. isDark is simply the inverse of palette.isLight().
                    bots.forEach { item ->
                        val look = remember(item.id, item.rawColor, item.isMain(), palette.isLight()) {
                            BotAvatarShapes.resolveBotLook(
                                rawColor = item.rawColor,
                                botId = item.id,
                                isMain = item.isMain(),
                                isDark = !palette.isLight(),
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
                                BotAvatarCanvas(
                                    look = look,
                                    expression = when {
                                        selected -> com.beldaza.phone.face.BotFaceExpression.GREETING
                                        item.status == "running" -> com.beldaza.phone.face.BotFaceExpression.WORKING
                                        item.status == "error" -> com.beldaza.phone.face.BotFaceExpression.ERROR
                                        else -> com.beldaza.phone.face.BotFaceExpression.READY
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
