/*
 * One SIM slot as the device reports it: slot number, carrier, display label, a masked number hint,
 * and the subscription and ICCID it belongs to.
 */
package com.beldaza.phone

data class SimSlotInfo(
    val slot: Int,
    val carrier: String,
    val label: String,
    val numberHint: String?,
    val subscriptionId: Int,
    val iccid: String?,
)
