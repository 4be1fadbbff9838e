/*
 * Per-shape eye adjustment for boop faces: a shift in face-box units and a uniform eye scale.
 */
package com.beldaza.phone.face

data class ShapeEyeFit(
  val offsetX: Float = 0f,
  val offsetY: Float = 0f,
  val scale: Float = 1f,
)
