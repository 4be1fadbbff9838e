/*
 * Immutable status snapshot: active flag, status text, pending tap, manual fallback, error.
 */
package com.beldaza.phone.setup

data class GuidedAssistState(
    val active: Boolean = false,
    val statusText: String? = null,
    val waitingForUserTap: Boolean = false,
    val fallbackToManual: Boolean = false,
    val lastError: String? = null,
)
