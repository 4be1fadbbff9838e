/*
 * Enumerates the face's expression modes, and declaration order sets each constant's ordinal.
 */
package com.beldaza.phone.face

enum class FaceMode {
  IDLE,
  WAITING,
  THINKING,
  STREAMING,
  TOOL,
  APPROVAL,
  LISTENING,
  SUCCESS,
  DELIGHTED,
  ERROR,
  CURIOUS,
  PONDER,
  SHARP,
  SPEAKING,
  RINGING,
  SLEEPY,
  SHY,
  PEEK,
  GREET,
}
