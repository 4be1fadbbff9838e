/*
 * Enumerates short poke reactions, each with its own duration in milliseconds.
 */
package com.beldaza.phone.face

enum class FacePoke(val durationMs: Long) {
  WINK(860L),
  CURIOUS(1050L),
  HAPPY(960L),
  SPIN(1120L),
  SHARP(1020L),
}
