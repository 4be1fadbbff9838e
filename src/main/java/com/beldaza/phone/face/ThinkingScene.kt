/*
 * The little plays a thinking face runs in turn, each with its running time: reading a book,
 * searching with a loupe, and an idea spark.
 */
package com.beldaza.phone.face

enum class ThinkingScene(val durationMs: Long) {
  READING(4200L),
  SEARCHING(3600L),
  IDEA(2600L);

  companion object {
    /** Picks the scene after [current] from [seed]; the same seed gives the same scene, never [current]. */
    fun pickNext(current: ThinkingScene, seed: Int): ThinkingScene {
      val others = entries.filter { it != current }
      return others[Math.floorMod(seed, others.size)]
    }
  }
}
