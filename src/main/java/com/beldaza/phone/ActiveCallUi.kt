/*
 * Immutable display snapshot of one ongoing call; phase starts as dialing, audio route as pending,
 * with no start time or captions yet.
 */
package com.beldaza.phone

data class ActiveCallUi(
    val callId: String,
    val phoneNumber: String,
    val direction: String,
    val mode: String,
    val goal: String,
    val state: String,
    val phase: String = "dialing",
    val audioRoute: String = "pending",
    val startedAtMs: Long? = null,
    val captions: List<CallCaptionLine> = emptyList(),
    val partialCalleeText: String = "",
    val aiSpeaking: Boolean = false,
)
