/*
 * Holds one theme's chrome colors for the surface, pills, ink, tiles and sheets, plus a flag
 * marking light themes; the icon and active-chip colours derive from them.
 */
package com.beldaza.phone

import androidx.compose.ui.graphics.Color

data class ThemeChromePalette(
    val isLight: Boolean,
    val surfaceBg: Color,
    val pillBg: Color,
    val pillBorder: Color,
    val ink: Color,
    val inkMuted: Color,
    val tileBg: Color,
    val tileBorder: Color,
    val sheetBg: Color,
    val sheetCard: Color,
) {
    // Badges and the disabled send button sit on a muted grey that white or ink text reads on in
    // every theme; the active chip is the Beldaza blue with white text.
    val iconBg: Color get() = inkMuted.copy(alpha = 0.45f)
    val iconTint: Color get() = ink
    val activeChip: Color get() = BeldazaBlue
    val activeText: Color get() = Color.White
}
