/*
 * Renders one clickable tile of the bot grid from a PhoneBotItem and a theme palette. The bot's
 * look and face mode are computed once and cached with remember. They then drive both the tile
 * tint and the BotSilhouetteFace drawing. The compact flag shrinks the corner radius, padding,
 * pip, face fraction and font sizes together. Busy state also controls three linked things: the
 * tinted surface, the status pip and the stronger status text.
 */
package com.beldaza.phone

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.beldaza.phone.face.BotAvatarShapes
import com.beldaza.phone.face.BotSilhouetteFace
import com.beldaza.phone.face.BeldazaFaceEngine

// One composable tile of the bot grid: it draws the tile's surface, the busy marker,
// the silhouette face, and the name and status lines.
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
    // isDark is the inverse of palette.isLight, so a light palette passes isDark = false.
    val look = remember(item.id, item.rawColor, item.isMain, palette.isLight) {
        BotAvatarShapes.resolveBotLook(item.rawColor, item.id, item.isMain, isDark = !palette.isLight)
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
                // The pip exists only while the bot is busy. It uses accentWarn when the status is
                // exactly waiting_approval, and the bot's body color otherwise.
                Box(
                    Modifier
                        .align(Alignment.TopEnd)
                        .size(if (compact) 6.dp else 8.dp)
                        .clip(CircleShape)
                        .background(if (item.status == "waiting_approval") accentWarn else look.bodyColor),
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
                        shape = look,
                        face = mode,
                        modifier = Modifier
                            .fillMaxSize(if (compact) 0.84f else 0.78f)
                            .aspectRatio(1f),
                        pixelated = true,
                        isDark = !palette.isLight,
                        animationSeed = seedOffset,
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
