/*
 * The launcher's stage layouts, stored by id; AUTO picks a layout from the number of busy bots.
 */
package com.beldaza.phone.face

enum class LauncherGridMode(val id: String) {
  AUTO("auto"),
  GRID_2X2("grid_2x2"),
  GRID_3X3("grid_3x3"),
  SINGLE("single");

  companion object {
    /**
     * Unknown or null ids fall back to AUTO.
     */
    fun fromId(raw: String?): LauncherGridMode = entries.firstOrNull { it.id == raw } ?: AUTO
  }
}
