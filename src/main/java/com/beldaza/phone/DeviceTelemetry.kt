/*
 * Immutable snapshot returned by DeviceStatusCollector.collect. simSlotsJson turns each slot into
 * a JSON object with slot, carrier and label, and adds numberHint only when it is non-blank.
 * subscriptionId and iccid are never written to the JSON.
 */
package com.beldaza.phone

import org.json.JSONArray
import org.json.JSONObject

data class DeviceTelemetry(
    val model: String,
    val osVersion: String,
    val batteryPct: Int?,
    val simReady: Boolean,
    val carrier: String?,
    val simSlots: List<SimSlotInfo>,
    val isDefaultDialer: Boolean,
    val isDefaultLauncher: Boolean,
    val batteryUnrestricted: Boolean,
    val hasPhonePermissions: Boolean,
    val hasAudioPermission: Boolean,
) {
    fun simSlotsJson(): JSONArray = JSONArray().apply {
        simSlots.forEach { slot ->
            put(JSONObject().apply {
                put("slot", slot.slot)
                put("carrier", slot.carrier)
                put("label", slot.label)
                if (!slot.numberHint.isNullOrBlank()) {
                    put("numberHint", slot.numberHint)
                }
            })
        }
    }
}
