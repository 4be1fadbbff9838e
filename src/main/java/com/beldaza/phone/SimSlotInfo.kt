/*
 * One active SIM as DeviceStatusCollector reads it: the 1-based slot, carrier, display label, an
 * optional number hint, and the subscription id and ICCID, which stay on the device.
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
