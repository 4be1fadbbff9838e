/*
 * Light haptic feedback for the face: a click for pokes and a softer tick while petting.
 */
package com.beldaza.phone.face

import android.content.Context
import android.os.VibrationEffect
import android.os.VibratorManager

class SoftHaptics(context: Context) {
  private val vibrator = context.getSystemService(VibratorManager::class.java)?.defaultVibrator

  fun click() {
    vibrator?.vibrate(VibrationEffect.createPredefined(VibrationEffect.EFFECT_CLICK))
  }

  fun tick() {
    vibrator?.vibrate(VibrationEffect.createPredefined(VibrationEffect.EFFECT_TICK))
  }
}
