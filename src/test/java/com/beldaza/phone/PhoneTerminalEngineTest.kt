/*
 * Drives the PhoneTerminalEngine end to end under Robolectric against a local RelayStandIn loaded
 * with the stub bot list, and checks what its TerminalUiState reports. setUp clears the engine,
 * starts a relay and points the engine at it. tearDown shuts the relay and clears the fake
 * microphone source. Engine work finishes on background threads, so most tests poll state through
 * await. pair() does the full pairing round trip that most tests need first: ask for a code,
 * confirm it as the owner, then wait for bots. The call and boot tests instead idle the main
 * looper and read state afterwards.
 */
package com.beldaza.phone

import android.Manifest
import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.telecom.Call
import android.telecom.InCallAdapter
import android.telecom.Phone
import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlin.math.sin
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.CallDetailsBuilder
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter.from
import relay.RelayStandIn

@RunWith(RobolectricTestRunner::class)
class PhoneTerminalEngineTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private lateinit var relay: RelayStandIn
    private lateinit var engine: PhoneTerminalEngine

    @Before
    fun setUp() {
        // Clears the cached engine and shell controller instances, so the get call below starts
        // each test from a new engine rather than one left by an earlier test.
        TestApp.resetEngine()
        relay = start()
        engine = PhoneTerminalEngine.get(app)
        // Every request goes to this test's relay. A test that restarts the relay must call this
        // again with the new URL.
        engine.updateServerUrl(relay.url)
    }

    @After
    fun tearDown() {
        relay.shutdown()
        ShadowAudioRecord.clearSource()
    }

    /**
     * The relay is loaded from the stub bots.json. ttlMs is handed to the relay, and
     * expiredPairingAsksForRefresh lowers it to 300 ms so that a pairing code expires during the
     * test.
     */
    private fun start(ttlMs: Long = 60_000L) = RelayStandIn(File("stubs/relay/bots.json").readText(), ttlMs).start()

    /**
     * Polls every 20 ms until cond holds, and fails after 15 s with the last state in the message.
     * Polling is needed because the state changes from other threads while the test thread waits.
     */
    private fun await(what: String, cond: (TerminalUiState) -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!cond(engine.state.value)) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what: ${engine.state.value}" }
            Thread.sleep(20)
        }
    }

    /** The owner's side: confirms the code the wizard shows. */
    private fun confirm(code: String) = TestApp.confirmPairing(relay.url, code)

    /**
     * The code must exist before it can be confirmed, hence the first await. The second await
     * requires both connected and a non-empty bot list, so tests that follow can rely on the bots.
     */
    private fun pair() {
        engine.refreshAccountPairing()
        await("pairing code") { it.pairingCode != null }
        confirm(engine.state.value.pairingCode!!)
        await("bots") { it.connected && it.bots.isNotEmpty() }
    }

    /** Feeds [seconds] of a 440 Hz tone as the microphone, then silence. */
    private fun recordedPcm(seconds: Double) {
        // Without this grant the hold is refused, as voiceErrors_noMicPermissionAndNoAudio checks
        // by calling startVoiceHold before any grant.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // Builds 16 kHz samples of a sine at amplitude 8000. For example, 1.0 s gives 16000
        // samples, and 0.0 gives an empty array, which leaves the recorder with nothing to read.
        val pcm = ShortArray((16000 * seconds).toInt()) { (8000 * sin(it * 2 * Math.PI * 440 / 16000)).toInt().toShort() }
        var pos = 0
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(buf: ShortArray, offset: Int, size: Int, blocking: Boolean): Int {
                // Serves up to size samples from where the previous read stopped, since pos is
                // shared across calls. Once the tone is used up, each read sleeps 5 ms and returns
                // 0, so the reader sees silence without spinning.
                val n = minOf(size, pcm.size - pos)
                if (n <= 0) { Thread.sleep(5); return 0 }
                System.arraycopy(pcm, pos, buf, offset, n)
                pos += n
                return n
            }
        })
    }

    @Test
    fun serviceHeartbeatSendsTelemetryAndBringsTheBots() {
        pair()
        // The ids and their order come from the stub bots.json served by the relay.
        assertEquals(listOf("beldaza", "scout", "ledger"), engine.state.value.bots.map { it.id })
        assertEquals("#3D7BFF", engine.state.value.bots[0].rawColor)
        // Pairing is expected to have started the service. Its intent is taken from the shadow so
        // Robolectric can build the same service from it.
        val started = shadowOf(app).nextStartedService
        assertEquals(PhoneTerminalService::class.java.name, started.component!!.className)
        // Drops heartbeats recorded during pairing, so the one read below can only come from the
        // service just started.
        relay.heartbeats.clear()
        val service = Robolectric.buildService(PhoneTerminalService::class.java, started).create().startCommand(0, 1).get()
        assertNotNull(shadowOf(service).lastForegroundNotification)
        // Waits up to 10 s without failing here. If no heartbeat or several arrive, single() below
        // fails instead.
        val end = System.currentTimeMillis() + 10_000
        while (relay.heartbeats.isEmpty() && System.currentTimeMillis() < end) Thread.sleep(20)
        val telemetry = relay.heartbeats.values.single()
        assertEquals(DeviceStatusCollector.friendlyModelName(), telemetry.getString("model"))
        assertTrue(telemetry.has("simSlots"))
        service.onDestroy()
    }

    @Test
    fun dispatchComesBackAsRelayMessage_botBusy_activityRecorded() {
        pair()
        // dispatchBusy is asserted right after the call, so the engine must set it before the
        // request completes.
        engine.dispatchCommand("scout", "查一下天气")
        assertTrue(engine.state.value.dispatchBusy)
        // Done only when the engine has finished the request and the relay has reported scout as
        // busy.
        await("dispatch") { !it.dispatchBusy && it.bots.first { b -> b.id == "scout" }.isBusy }
        val ui = engine.state.value
        assertEquals("Scout 已接单：查一下天气", ui.lastDispatchMessage)
        assertEquals("查一下天气", ui.recentActivities.first().detail)
        assertEquals("查一下天气", ui.bots.first { it.id == "scout" }.taskSummary)
    }

    @Test
    fun holdToTalkOnRecordedPcm_putsRecognizerTextIntoDraft() {
        pair()
        recordedPcm(1.2)
        engine.startVoiceHold()
        assertTrue(engine.state.value.voiceState.active)
        // The interim text must report the recorded length while the hold is still active, which
        // shows the 1.2 s tone was read and recognised.
        await("interim") { it.voiceState.interimText == "听到 1.2 秒" }
        // With sendDirectly = false the test expects the result to land in pendingVoiceText as a
        // draft.
        engine.finishVoiceHold("beldaza", cancel = false, sendDirectly = false)
        await("final text") { it.pendingVoiceText != null }
        assertEquals("语音 1.2 秒", engine.state.value.pendingVoiceText)
        assertFalse(engine.state.value.voiceState.active)
        // Consuming the draft must clear it.
        engine.consumeVoiceText()
        assertNull(engine.state.value.pendingVoiceText)
    }

    @Test
    fun incomingCallThroughInCallServiceReachesActiveCall_secondEndedIsIgnored() {
        val service = Robolectric.buildService(BeldazaInCallService::class.java).create().get()
        // Call is built by reflection with null Phone and InCallAdapter. Only its details and
        // state changes are used below.
        val call = ReflectionHelpers.callConstructor(
            Call::class.java, from(Phone::class.java, null), from(String::class.java, "c1"),
            from(InCallAdapter::class.java, null), from(String::class.java, app.packageName), from(Int::class.java, 35),
        )
        shadowOf(call).setDetails(
            CallDetailsBuilder.newBuilder().setHandle(Uri.parse("tel:10086")).setState(Call.STATE_RINGING).build(),
        )
        service.onCallAdded(call)
        // Runs whatever was posted to the main looper before the assertions read the state.
        shadowOf(Looper.getMainLooper()).idle()
        // The handle is tel:10086, and the active call must carry the number without the scheme.
        assertEquals("10086", engine.state.value.activeCall!!.phoneNumber)
        assertEquals("ringing", engine.state.value.activeCall!!.phase)
        // Going active must stamp startedAtMs on the active call.
        shadowOf(call).triggerStateChanged(Call.STATE_ACTIVE)
        assertNotNull(engine.state.value.activeCall!!.startedAtMs)
        // The end is signalled twice, by DISCONNECTED and then by onCallRemoved. The count check
        // expects exactly one call activity, so the second signal must not add another.
        shadowOf(call).triggerStateChanged(Call.STATE_DISCONNECTED)
        service.onCallRemoved(call)
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(engine.state.value.activeCall)
        assertEquals(1, engine.state.value.recentActivities.count { it.kind == "call" })
    }

    @Test
    fun bootStartsTheServiceOnlyWhenPaired() {
        // No token or terminal id is stored yet, so the boot broadcast must not start the service.
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.packageName))
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(shadowOf(app).nextStartedService)
        // After the token and terminal id are set, the package-replaced broadcast must start the
        // service.
        engine.prefs.deviceToken = "tok"
        engine.prefs.terminalId = "t-1"
        app.sendBroadcast(Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(app.packageName))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(PhoneTerminalService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }

    @Test
    fun relayDown_pairingAndDispatchFailSoftly() {
        // Shutting the relay first makes every request in this test fail.
        relay.shutdown()
        engine.refreshAccountPairing()
        await("pairing error") { it.pairingError != null && !it.pairingBusy }
        assertNull(engine.state.value.pairingCode)
        // Stores credentials as if paired, so dispatchCommand goes as far as sending.
        engine.prefs.deviceToken = "tok"
        engine.prefs.terminalId = "t-1"
        engine.dispatchCommand("scout", "hi")
        await("dispatch failed") { !it.dispatchBusy }
        assertEquals("发送失败，请稍后重试", engine.state.value.lastDispatchMessage)
        // A failed dispatch must record no activity and leave the engine disconnected, but the
        // stored pairing must survive a network failure.
        assertTrue(engine.state.value.recentActivities.isEmpty())
        assertFalse(engine.state.value.connected)
        assertTrue(engine.prefs.isPaired)
    }

    @Test
    fun unauthorizedHeartbeatUnpairs() {
        pair()
        // The relay does not know this token. The refresh is expected to be rejected and the
        // engine to clear the pairing and the account label.
        engine.prefs.deviceToken = "revoked"
        engine.refresh()
        await("unpaired") { !it.connected && it.bots.isEmpty() }
        assertFalse(engine.prefs.isPaired)
        assertNull(engine.prefs.accountLabel)
    }

    @Test
    fun expiredPairingAsksForRefresh() {
        relay.shutdown()
        // A 300 ms TTL lets the code expire while await polls. The engine needs the new URL
        // because this is a different relay.
        relay = start(ttlMs = 300)
        engine.updateServerUrl(relay.url)
        engine.refreshAccountPairing()
        await("expired") { it.pairingError != null }
        assertEquals("配对码已过期，请点击刷新", engine.state.value.pairingError)
        // An expired code must also clear the QR URL.
        assertNull(engine.state.value.pairingQrUrl)
        assertFalse(engine.prefs.isPaired)
    }

    @Test
    fun voiceErrors_noMicPermissionAndNoAudio() {
        pair()
        // No RECORD_AUDIO grant yet, so the hold is refused with an error.
        engine.startVoiceHold()
        assertEquals("请先允许麦克风权限后再按住说话", engine.state.value.voiceState.error)
        // Zero seconds grants the permission with an empty source. The hold now starts, but every
        // read returns 0 samples.
        recordedPcm(0.0)
        engine.startVoiceHold()
        assertNull(engine.state.value.voiceState.error)
        engine.finishVoiceHold("beldaza", cancel = false, sendDirectly = false)
        // Also waits for committing to end, so the error read next is the final one.
        await("voice error") { it.voiceState.error != null && !it.voiceState.committing }
        assertEquals("没有收到语音", engine.state.value.voiceState.error)
        assertNull(engine.state.value.pendingVoiceText)
    }

    @Test
    fun cancelledHoldLeavesDraftEmpty() {
        pair()
        recordedPcm(1.0)
        engine.startVoiceHold()
        // The cancelling flag must show in voiceState at once, before the hold ends.
        engine.setVoiceHoldCancelling(true)
        assertTrue(engine.state.value.voiceState.cancelling)
        // Waits for recognised text, so the cancel discards a real result rather than an empty
        // hold.
        await("interim") { it.voiceState.interimText.isNotEmpty() }
        engine.finishVoiceHold("beldaza", cancel = true, sendDirectly = false)
        assertFalse(engine.state.value.voiceState.active)
        // A fixed wait gives any late recognizer result time to arrive. The draft must still be
        // empty after it.
        Thread.sleep(500)
        assertNull(engine.state.value.pendingVoiceText)
        assertFalse(engine.state.value.voiceState.active)
    }
}
