/*
 * Private enum of three stages: single, and two grid sizes.
 */
package com.beldaza.phone

enum class EffectiveStage { SINGLE, GRID_2X2, GRID_3X3 }
