/*
 * Holds one eye's geometry; topY and bottomY default to half the height plus 14, so h=20 gives -24
 * and 24.
 */
package com.beldaza.phone.face

data class FaceEyeState(
  val cx: Float,
  val cy: Float,
  val w: Float,
  val h: Float,
  val pill: Float = 0f,
  val angle: Float = 0f,
  val sx: Float = 1f,
  val sy: Float = 1f,
  val topY: Float = -(h / 2f + 14f),
  val bottomY: Float = h / 2f + 14f,
  val topCurve: Float = 0f,
  val bottomCurve: Float = 0f,
)
