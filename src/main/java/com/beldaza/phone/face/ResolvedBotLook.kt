/*
 * A bot's resolved look: body colour with its display hex, eye colour and body shape; the main bot's
 * BELDAZA_HERO shape marks the Beldaza mascot.
 */
package com.beldaza.phone.face

import androidx.compose.ui.graphics.Color

data class ResolvedBotLook(
  val bodyColor: Color,
  val hex: String,
  val eyeColor: Color,
  val shape: BotBodyShape,
  val isMain: Boolean,
  val imageData: String? = null,
) {
  val isBeldazaMascot: Boolean get() = shape == BotBodyShape.BELDAZA_HERO
}
