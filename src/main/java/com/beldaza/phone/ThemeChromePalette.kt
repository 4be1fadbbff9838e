/*
 * Holds one theme's chrome colors for the surface, pills, ink, tiles and sheets, plus a flag
 * marking light themes.
 */
package com.beldaza.phone

import androidx.compose.ui.graphics.Color

private data class ThemeChromePalette(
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
)
