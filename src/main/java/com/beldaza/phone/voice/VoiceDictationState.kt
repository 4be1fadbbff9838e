/*
 * Immutable value holding three flags, interim text, a float level and an optional error; every
 * default is false, empty, zero or null.
 */
package com.beldaza.phone.voice

data class VoiceDictationState(
    val active: Boolean = false,
    val cancelling: Boolean = false,
    val committing: Boolean = false,
    val interimText: String = "",
    val level: Float = 0f,
    val error: String? = null
)
