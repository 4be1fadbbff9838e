/*
 * One caption line tied to a speaker, timestamped in epoch milliseconds at creation by default.
 */
package com.beldaza.phone

data class CallCaptionLine(
    val speaker: String,
    val text: String,
    val timestampMs: Long = System.currentTimeMillis(),
)
