/*
 * Progress of the wireless-debugging setup (pair, connect, start the shell helper), with the
 * message the wizard shows and an optional error detail.
 */
package com.beldaza.phone.setup

enum class WirelessSetupPhase { Idle, Pairing, Connecting, StartingHelper, Ready, Failed }

data class WirelessShellState(
    val phase: WirelessSetupPhase = WirelessSetupPhase.Idle,
    val message: String? = null,
    val errorDetail: String? = null,
)
