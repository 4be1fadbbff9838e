/*
 * Sealed hierarchy of frame props, where every variant shares an alpha and keeps its own
 * parameters.
 */
package com.beldaza.phone.face

sealed class FaceProp {
  abstract val alpha: Float
  /**
   * Returns a new instance instead of mutating, so callers can fade a prop without knowing its
   * concrete variant.
   */
  abstract fun withAlpha(alpha: Float): FaceProp

  data class Book(
    override val alpha: Float,
    val activeLine: Int,
    val lineProgress: Float,
  ) : FaceProp() {
    override fun withAlpha(alpha: Float): Book = copy(alpha = alpha)
  }

  data class Loupe(
    val x: Float,
    val y: Float,
    override val alpha: Float,
    val scale: Float,
  ) : FaceProp() {
    override fun withAlpha(alpha: Float): Loupe = copy(alpha = alpha)
  }

  data class Spark(override val alpha: Float, val scale: Float) : FaceProp() {
    override fun withAlpha(alpha: Float): Spark = copy(alpha = alpha)
  }

  data class CelebrateSparks(override val alpha: Float, val phase: Float) : FaceProp() {
    override fun withAlpha(alpha: Float): CelebrateSparks = copy(alpha = alpha)
  }
}
