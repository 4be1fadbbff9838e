/*
 * A DisposableEffect result whose dispose releases nothing, for effects needing no cleanup.
 */
package com.beldaza.phone

import androidx.compose.runtime.DisposableEffectResult

class BotLauncherDisposable : DisposableEffectResult {
    override fun dispose() {
        // Nothing to release.
    }
}
