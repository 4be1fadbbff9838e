/*
 * Immutable snapshot of a shell helper's status; defaults are all false or null, with virtual
 * display id -1.
 */
package com.beldaza.phone.shell

data class ShellHelperState(
    val connected: Boolean = false,
    val helperPid: Int? = null,
    val callAudioReady: Boolean = false,
    val virtualDisplayReady: Boolean = false,
    val virtualDisplayActive: Boolean = false,
    val virtualDisplayId: Int = -1,
    val virtualDisplayAppLabel: String? = null,
    val directSupported: Boolean = false,
    val redirectSupported: Boolean = false,
    val reason: String? = null,
)
