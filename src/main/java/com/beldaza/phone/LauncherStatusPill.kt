/*
 * Renders a compact status pill for the bot launcher. The class holds the busy bots, connection
 * state, stage, focused bot, setup flag and palette, and its composable invoke turns them into a
 * colored dot and a one-line label. Both the color and the label come from ordered if-else chains,
 * so the earlier conditions win.
 */
package com.beldaza.phone

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * All inputs are private vals, so the pill shows a fixed snapshot and changes only when a new
 * instance is built.
 */
internal class LauncherStatusPill(
    private val busyBots: List<PhoneBotItem>,
    private val ui: TerminalUiState,
    private val effectiveStage: EffectiveStage,
    private val focusedBot: PhoneBotItem,
    private val needsSetup: Boolean,
    private val palette: ThemeChromePalette
) {
    // Status pill: a colored dot followed by a one-line label describing the current state.
    @Composable
    operator fun invoke() {

        Row(
            modifier = Modifier
                .padding(horizontal = 11.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            // Busy bots take precedence over connection state: any busy bot gives the fixed blue,
            // otherwise AccentOnline when connected, else AccentWarn.
            Box(
                modifier = Modifier
                    .size(6.5.dp)
                    .clip(CircleShape)
                    .background(
                        if (busyBots.isNotEmpty()) Color(0xFF38BDF8)
                        else if (ui.connected) AccentOnline
                        else AccentWarn
                    )
            )
            // For example, one busy bot in SINGLE stage skips the second branch, so a non-main
            // focused bot shows its own name instead, while three busy bots always give "3 个 Bot
            // 在忙".
            val label =
                if (busyBots.size >= 2) "${busyBots.size} 个 Bot 在忙"
                else if (busyBots.size == 1 && effectiveStage != EffectiveStage.SINGLE)
                    "${busyBots.first().name} 忙"
                else if (effectiveStage == EffectiveStage.SINGLE && !focusedBot.isMain)
                    focusedBot.name
                else if (needsSetup) "Beldaza · 引导" else "Beldaza"
            // maxLines = 1 keeps long bot names on one line.
            Text(
                text = label,
                color = palette.ink.copy(alpha = 0.88f),
                fontSize = 12.sp,
                fontWeight = FontWeight.Medium,
                maxLines = 1
            )
        }
    }
}
