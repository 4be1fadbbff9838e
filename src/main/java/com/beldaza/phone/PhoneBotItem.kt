/*
 * Holds one bot's display data and derives whether its free-form status string means the bot is
 * currently active.
 */
package com.beldaza.phone

/**
 * By default an item is an idle, non-main, unpinned bot whose text fields are empty.
 */
data class PhoneBotItem(
    val id: String,
    val name: String,
    val rawColor: String,
    val isMain: Boolean = false,
    val pinned: Boolean = false,
    val status: String = "idle",
    val taskSummary: String = "",
    val preview: String = "",
    val updatedAt: String = "",
    /** A line the launcher shows in place of the task summary, e.g. the background app's label. */
    val subtitle: String = "",
) {
    /**
     * The status is lowercased first, so "Running" counts as busy, while "idle", an empty string
     * or any unlisted status gives false.
     */
    val isBusy: Boolean
        get() = status.lowercase() in setOf(
            "queued",
            "waiting",
            "thinking",
            "running",
            "starting",
            "streaming",
            "tool",
            "working",
            "executing",
            "waiting_approval",
            "waiting_input",
            "ringing",
            "listening",
            "speaking",
        )
}
