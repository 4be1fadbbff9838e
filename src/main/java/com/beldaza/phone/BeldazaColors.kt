/*
 * The app's shared chrome colours: the Beldaza blue family, ink, cards and the status accents.
 */
package com.beldaza.phone

import androidx.compose.ui.graphics.Color

val BeldazaBlue = Color(0xFF0D6EFD)
val BeldazaBlueGlow = Color(0xFF5B9BFF)
val BeldazaBlueSoft = Color(0x330D6EFD)
val InkPrimary = Color(0xFFF8FAFC)
val InkMuted = Color(0xFF94A3B8)
val CardSurface = Color(0xFF141821)
val CardBorder = Color(0x24FFFFFF)
val CardGlass = Color(0x14FFFFFF)
val AccentWarn = Color(0xFFF59E0B)
val AccentOnline = Color(0xFF22C55E)
val AccentDanger = Color(0xFFEF4444)
