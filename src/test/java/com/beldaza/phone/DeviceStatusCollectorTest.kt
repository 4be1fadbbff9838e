/*
 * Feeds DeviceStatusCollector.collect two Robolectric subscriptions listed out of slot order. It
 * checks that slots come back sorted and one-based, that a blank carrier and an empty display name
 * fall back to a SIM label, that numbers become hints, and that the JSON form carries only four
 * keys.
 */
package com.beldaza.phone

import android.Manifest
import android.app.Application
import android.telephony.SubscriptionManager
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder

@RunWith(RobolectricTestRunner::class)
class DeviceStatusCollectorTest {
    @Test
    fun subscriptionsComeInSlotOrder_withCarrierFallbackAndNumberHints_jsonKeepsIdsOnDevice() {
        val app: Application = ApplicationProvider.getApplicationContext()
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        // Slot index 1 is listed before slot index 0, and the second entry's carrier is a single
        // space.
        shadowOf(app.getSystemService(SubscriptionManager::class.java)).setActiveSubscriptionInfos(
            SubscriptionInfoBuilder.newBuilder().setId(7).setSimSlotIndex(1).setCarrierName("Carrier B")
                .setDisplayName("Work").setNumber("+86 (138) 0013-8000").setIccId("8986000000").buildSubscriptionInfo(),
            SubscriptionInfoBuilder.newBuilder().setId(3).setSimSlotIndex(0).setCarrierName(" ")
                .setDisplayName("").setNumber("12").buildSubscriptionInfo(),
        )
        val t = DeviceStatusCollector.collect(app)
        assertTrue(t.simReady)
        assertEquals(listOf(1, 2), t.simSlots.map { it.slot })
        assertEquals(listOf("SIM 1", "Carrier B"), t.simSlots.map { it.carrier })
        // Spaces, parentheses and dashes are stripped but the plus is kept; the two-digit number
        // yields no hint.
        assertEquals(listOf(null, "+8613800138000"), t.simSlots.map { it.numberHint })
        assertEquals("SIM 1 / Carrier B", t.carrier)
        // Granting READ_PHONE_STATE alone leaves this false.
        assertFalse(t.hasPhonePermissions)
        val json = t.simSlotsJson()
        assertFalse(json.getJSONObject(0).has("numberHint"))
        assertEquals("Work", json.getJSONObject(1).getString("label"))
        // Neither the subscription id nor the ICCID reaches the JSON.
        assertEquals(setOf("slot", "carrier", "label", "numberHint"), json.getJSONObject(1).keys().asSequence().toSet())
    }
}
