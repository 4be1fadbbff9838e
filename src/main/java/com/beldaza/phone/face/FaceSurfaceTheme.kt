/*
 * Defines three surface themes with ids and display labels.
 */
package com.beldaza.phone.face

enum class FaceSurfaceTheme(val id: String, val label: String, val shortLabel: String) {
  COBALT("cobalt", "钴蓝", "钴蓝"),
  OBSIDIAN("obsidian", "极黑", "极黑"),
  CERAMIC("ceramic", "骨白", "骨白");

  /**
   * Cycles in declaration order, wrapping from CERAMIC back to COBALT.
   */
  fun next(): FaceSurfaceTheme = when (this) {
    COBALT -> OBSIDIAN
    OBSIDIAN -> CERAMIC
    CERAMIC -> COBALT
  }

  companion object {
    /**
     * Unknown or null ids fall back to OBSIDIAN.
     */
    fun fromId(raw: String?): FaceSurfaceTheme = entries.firstOrNull { it.id == raw } ?: OBSIDIAN
  }
}
