/*
 * Picks the launcher stage to draw for an EffectiveStage value: a hero view of the focused bot, or
 * a 2x2 or 3x3 grid of the ordered bots. The grid branches share their tile behaviour through
 * caller-owned MutableState. Tapping a tile focuses that bot and switches to SINGLE mode. The
 * command action stores the tile's bot id before raising the command sheet flag, so the sheet
 * opens with its target already set.
 */
package com.beldaza.phone

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.beldaza.phone.face.LauncherGridMode

/**
 * The MutableState fields belong to the caller. Writing to them here is how stage actions reach
 * the surrounding launcher UI.
 */
class BotLauncherStageContent(
    private val focusedBot: PhoneBotItem,
    private val ui: TerminalUiState,
    private val palette: ThemeChromePalette,
    private val compact: Boolean,
    private val onOpenVirtualDisplayPreview: () -> Unit,
    private val onTakeoverVirtualDisplay: () -> Unit,
    private val onCloseVirtualDisplay: () -> Unit,
    private val orderedBots: List<PhoneBotItem>,
    private val onFocusBot: (String) -> Unit,
    private val onSelectGridMode: (LauncherGridMode) -> Unit,
    private val isLateNightState: MutableState<Boolean>,
    private val commandTargetBotIdState: MutableState<String?>,
    private val showCommandSheetState: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(animatedContentScope: AnimatedContentScope, stage: EffectiveStage) {
        when (stage) {
            EffectiveStage.SINGLE -> SingleBotHeroStage(
                item = focusedBot,
                theme = ui.faceTheme,
                palette = palette,
                state = ui,
                compact = compact,
                voiceActive = ui.voiceState.active,
                onOpenVirtualDisplayPreview = onOpenVirtualDisplayPreview,
                onTakeoverVirtualDisplay = onTakeoverVirtualDisplay,
                onCloseVirtualDisplay = onCloseVirtualDisplay,
            )
    
            // count equals columns squared (2 × 2 = 4). The tile callbacks are duplicated in
            // the 3x3 branch, so a change to tile behaviour must be made in both branches.
            EffectiveStage.GRID_2X2 -> MultiBotGridStage(
                columns = 2,
                count = 4,
                items = orderedBots,
                theme = ui.faceTheme,
                palette = palette,
                compact = compact,
                onItemClick = { bot ->
                    onFocusBot(bot.id)
                    onSelectGridMode(LauncherGridMode.SINGLE)
                },
                onItemLongClick = { bot ->
                    commandTargetBotIdState.value = bot.id
                    showCommandSheetState.value = true
                },
            )
    
            // Same tile callbacks as the 2x2 grid, with 3 columns and count of 9 (3 × 3).
            EffectiveStage.GRID_3X3 -> MultiBotGridStage(
                columns = 3,
                count = 9,
                items = orderedBots,
                theme = ui.faceTheme,
                palette = palette,
                compact = compact,
                onItemClick = { bot ->
                    onFocusBot(bot.id)
                    onSelectGridMode(LauncherGridMode.SINGLE)
                },
                onItemLongClick = { bot ->
                    commandTargetBotIdState.value = bot.id
                    showCommandSheetState.value = true
                },
            )
        }
    }

}
