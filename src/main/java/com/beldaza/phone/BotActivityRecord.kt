/*
 * One logged bot activity entry, timestamped in epoch milliseconds at creation by default.
 */
package com.beldaza.phone

data class BotActivityRecord(
    val id: String,
    val kind: String,
    val title: String,
    val detail: String,
    val timestampMs: Long = System.currentTimeMillis(),
)
