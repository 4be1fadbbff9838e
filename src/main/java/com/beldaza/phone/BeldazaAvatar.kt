/*
 * Renders the brand avatar: the mood string is mapped to a FaceMode, which BotSilhouetteFace draws
 * with a fixed brand look.
 */
package com.beldaza.phone

import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.beldaza.phone.face.BotAvatarShapes
import com.beldaza.phone.face.BotBodyShape
import com.beldaza.phone.face.BotSilhouetteFace
import com.beldaza.phone.face.FaceMode
import com.beldaza.phone.face.ResolvedBotLook

/** Brand home face; the mood string picks the face mode. */
@Composable
fun BeldazaLivingAvatar(
    mood: String,
    level: Float = 0f,
    size: Dp = 128.dp,
    modifier: Modifier = Modifier,
) {
    // Several moods share a mode: dialing and ringing both ring, and waiting_greeting and
    // listening both listen. Any unknown or empty mood falls back to IDLE.
    val mode = remember(mood, level) {
        when (mood) {
            "waiting_greeting" -> FaceMode.LISTENING
            "dialing" -> FaceMode.RINGING
            "ringing" -> FaceMode.RINGING
            "speaking" -> FaceMode.SPEAKING
            "operating" -> FaceMode.TOOL
            "handoff" -> FaceMode.APPROVAL
            "thinking" -> FaceMode.THINKING
            "listening" -> FaceMode.LISTENING
            "happy" -> FaceMode.DELIGHTED
            "offline" -> FaceMode.SLEEPY
            else -> FaceMode.IDLE
        }
    }
    // The remember call has no keys, so the look is built once and kept across recompositions.
    val beldazaLook = remember {
        ResolvedBotLook(
            bodyColor = BotAvatarShapes.BeldazaBrandBlue,
            hex = BotAvatarShapes.BELDAZA_BRAND_BLUE_HEX,
            eyeColor = Color.White,
            shape = BotBodyShape.BELDAZA_HERO,
            isMain = true,
        )
    }
    // Size is appended to the caller's modifier, so the face fills a square of size dp, 128 dp by
    // default.
    BotSilhouetteFace(
        look = beldazaLook,
        mode = mode,
        modifier = modifier.size(size),
    )
}
