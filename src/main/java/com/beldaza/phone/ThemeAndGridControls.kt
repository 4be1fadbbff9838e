/*
 * Renders a compact control row with a theme swatch button and a grid-mode chip. Tapping the
 * swatch only calls onCycleTheme, so the caller picks the next theme. Tapping the chip works out
 * the next LauncherGridMode here and passes it to onSelectGridMode. The chip label follows
 * effectiveStage, the layout actually in use, while the cycling follows ui.gridMode, the mode that
 * was requested.
 */
package com.beldaza.phone

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.beldaza.phone.face.FaceSurfaceTheme
import com.beldaza.phone.face.LauncherGridMode

/** Theme cycle + grid mode chips with 11 sp mono text. */
@Composable
fun ThemeAndGridControls(
    ui: TerminalUiState,
    effectiveStage: EffectiveStage,
    palette: ThemeChromePalette,
    onCycleTheme: () -> Unit,
    onSelectGridMode: (LauncherGridMode) -> Unit,
) {
    Row(
        Modifier.padding(horizontal = 6.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // The 32 dp circular tap target wraps a 16 dp swatch, so the touchable area is larger than
        // the visible dot.
        Box(
            Modifier
                .size(32.dp)
                .clip(CircleShape)
                .clickable { onCycleTheme() },
            contentAlignment = Alignment.Center,
        ) {
            // This when is used as a value, so it must cover every FaceSurfaceTheme; adding a
            // theme without a swatch colour here fails to compile.
            val swatchColor = when (ui.faceTheme) {
                FaceSurfaceTheme.COBALT -> Color(0xFF2E8BFF)
                FaceSurfaceTheme.OBSIDIAN -> Color(0xFF10131A)
                FaceSurfaceTheme.CERAMIC -> Color(0xFFF5F4EE)
            }
            // The outline uses the palette ink at 60% alpha, so the dot keeps an edge even when
            // its fill is close to the surface colour.
            Box(
                Modifier
                    .size(16.dp)
                    .clip(CircleShape)
                    .background(swatchColor)
                    .border(1.4.dp, palette.ink.copy(alpha = 0.6f), CircleShape),
            )
        }
        // AUTO resolving to SINGLE shows "1×1", while an explicit SINGLE mode shows "单"; the grid
        // stages show their size whichever mode produced them.
        val gridChipText = when (effectiveStage) {
            EffectiveStage.SINGLE -> if (ui.gridMode == LauncherGridMode.AUTO) "1×1" else "单"
            EffectiveStage.GRID_2X2 -> "2×2"
            EffectiveStage.GRID_3X3 -> "3×3"
        }
        // A 999 dp corner radius is more than half the chip height, so the chip is drawn as a
        // pill.
        Box(
            Modifier
                .clip(RoundedCornerShape(999.dp))
                .clickable {
                    // The order is AUTO → GRID_2X2 → GRID_3X3 → SINGLE → AUTO. If AUTO is
                    // currently showing "3×3", the next tap still selects GRID_2X2.
                    val nextGrid = when (ui.gridMode) {
                        LauncherGridMode.AUTO -> LauncherGridMode.GRID_2X2
                        LauncherGridMode.GRID_2X2 -> LauncherGridMode.GRID_3X3
                        LauncherGridMode.GRID_3X3 -> LauncherGridMode.SINGLE
                        LauncherGridMode.SINGLE -> LauncherGridMode.AUTO
                    }
                    onSelectGridMode(nextGrid)
                }
                .padding(horizontal = 8.dp, vertical = 4.dp),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                gridChipText,
                color = palette.ink.copy(alpha = 0.88f),
                fontSize = 11.sp,
                fontFamily = FontFamily.Monospace,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}
