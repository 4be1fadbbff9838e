/*
 * Combines both eye states with head offset, rotation and scale, which default to identity, plus
 * an optional prop.
 */
package com.beldaza.phone.face

data class FaceFrame(
  val left: FaceEyeState,
  val right: FaceEyeState,
  val headX: Float = 0f,
  val headY: Float = 0f,
  val headRotate: Float = 0f,
  val headScaleX: Float = 1f,
  val headScaleY: Float = 1f,
  val prop: FaceProp? = null,
)
