/*
 * Immutable snapshot of a shell helper's status; defaults are all false or null, with virtual
 * display id INVALID_DISPLAY.
 */
package com.beldaza.phone.shell

import android.view.Display

data class ShellHelperState(
    val connected: Boolean = false,
    val helperPid: Int? = null,
    val callAudioReady: Boolean = false,
    val virtualDisplayReady: Boolean = false,
    val virtualDisplayActive: Boolean = false,
    val virtualDisplayId: Int = Display.INVALID_DISPLAY,
    val virtualDisplayAppLabel: String? = null,
    val directSupported: Boolean = false,
    val redirectSupported: Boolean = false,
    val reason: String? = null,
)
