/*
 * When the owning DisposableEffect leaves composition or its keys change, this shows the status
 * bars again; a null controller makes it a no-op.
 */
package com.beldaza.phone

import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

private class StatusBarRestoreEffect(
    private val controller: WindowInsetsControllerCompat?
) : DisposableEffectResult {
    override fun dispose() {
        controller?.show(WindowInsetsCompat.Type.statusBars())
    }
}
