/*
 * Selects a fixed ThemeChromePalette for each FaceSurfaceTheme, passing ten positional arguments
 * per theme; because the when is an expression with no else branch, every theme value needs an
 * entry here or the code won't compile.
 */
package com.beldaza.phone

import androidx.compose.ui.graphics.Color
import com.beldaza.phone.face.FaceSurfaceTheme

// Maps each face surface theme to its chrome palette.
private fun chromePaletteFor(theme: FaceSurfaceTheme): ThemeChromePalette =
    when (theme) {
        // Arguments are positional, so each entry must follow the ThemeChromePalette constructor
        // order.
        FaceSurfaceTheme.OBSIDIAN -> ThemeChromePalette(
            false,
            Color.Black,
            Color.White.copy(alpha = 0.09f),
            Color.White.copy(alpha = 0.14f),
            Color(0xFFF8FAFC),
            Color(0xFF94A3B8),
            Color(0xFF0E1117),
            Color(0xFF1F2430),
            Color(0xF50B0E14),
            Color(0xFF141821),
        )
        // CERAMIC is the only entry that passes true as the first argument.
        FaceSurfaceTheme.CERAMIC -> ThemeChromePalette(
            true,
            Color(0xFFF4F3EE),
            Color(0xFF08090B).copy(alpha = 0.06f),
            Color(0xFF08090B).copy(alpha = 0.12f),
            Color(0xFF08090B),
            Color(0xFF5A616E),
            Color.White,
            Color(0xFF08090B).copy(alpha = 0.08f),
            Color(0xF7F7F6F1),
            Color.White,
        )
        // COBALT derives five of its nine colors from black or white with copy(alpha) rather than
        // opaque hex values.
        FaceSurfaceTheme.COBALT -> ThemeChromePalette(
            false,
            Color(0xFF0D6EFD),
            Color.Black.copy(alpha = 0.22f),
            Color.White.copy(alpha = 0.18f),
            Color.White,
            Color.White.copy(alpha = 0.72f),
            Color.Black.copy(alpha = 0.2f),
            Color.White.copy(alpha = 0.16f),
            Color(0xF50A1224),
            Color(0xFF141E36),
        )
    }
