/*
 * Acts as the app's in-call service: telecom hands it calls, and it forwards their state changes
 * to PhoneTerminalEngine as plain state names. It also exposes answer, hang-up, mute, audio-route
 * and DTMF controls that act on one tracked call. A static instance is set in onCreate and cleared
 * in onDestroy so the running service can be reached from elsewhere. Only the most recently added
 * call is tracked, and its callback feeds dispatchState until that call is removed or replaced.
 */
package com.beldaza.phone

import android.Manifest
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.ContactsContract
import android.telecom.Call
import android.telecom.CallAudioState
import android.telecom.InCallService
import android.telecom.VideoProfile
import androidx.core.content.ContextCompat
import android.content.Intent

class BeldazaInCallService : InCallService() {

    private val mainHandler = Handler(Looper.getMainLooper())
    private var trackedCall: Call? = null

    private val callCallback = object : Call.Callback() {
        override fun onStateChanged(call: Call, state: Int) {
            dispatchState(call, state)
        }
    }

    override fun onCreate() {
        super.onCreate()
        instance = this
    }

    override fun onDestroy() {
        // Clears the static reference only if it still points here, so an older instance's
        // destruction never clears a newer one.
        if (instance === this) instance = null
        trackedCall?.unregisterCallback(callCallback)
        trackedCall = null
        super.onDestroy()
    }

    override fun onCallAdded(call: Call) {
        super.onCallAdded(call)
        // A new call replaces the tracked one. The old callback is unregistered first so the
        // previous call stops reporting states.
        trackedCall?.unregisterCallback(callCallback)
        trackedCall = call
        call.registerCallback(callCallback)
        // schemeSpecificPart drops the URI scheme from the handle. A missing handle yields an
        // empty string, which is reported with an unknown-number label.
        val number = call.details?.handle?.schemeSpecificPart?.trim().orEmpty()
        val initialState = call.details?.state ?: Call.STATE_NEW
        // A ringing call goes through the engine's incoming-call entry rather than dispatchState,
        // so the engine receives the contact name. Any other starting state is reported as a plain
        // state.
        if (initialState == Call.STATE_RINGING) {
            // 来电交给引擎的来电入口，附带联系人名
            val callerName = lookupContactName(number)
            PhoneTerminalEngine.get(this).onIncomingSystemCall(
                phoneNumber = number.ifEmpty { "未知号码" },
                callerName = callerName,
                isContact = callerName != null,
            )
        } else {
            dispatchState(call, initialState)
        }
        // NEW_TASK is needed to start an activity from a service, and SINGLE_TOP reuses
        // MainActivity if it is already on top. A failed start is ignored.
        val openApp = Intent(this, MainActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        }
        runCatching { startActivity(openApp) }
    }

    override fun onCallRemoved(call: Call) {
        super.onCallRemoved(call)
        // Removal of an untracked call is ignored. Mute is cleared so it does not carry into the
        // next call. The engine gets ended with no reason, possibly after already getting ended
        // from the disconnected state.
        if (trackedCall === call) {
            call.unregisterCallback(callCallback)
            trackedCall = null
            setMicrophoneMuted(false)
            PhoneTerminalEngine.get(this).onSystemCallStateChanged("ended", null)
        }
    }

    private fun dispatchState(call: Call, state: Int) {
        // Dialing and connecting both map to dialing. Holding and every other unlisted state
        // return without notifying the engine.
        val stateName = when (state) {
            Call.STATE_DIALING -> "dialing"
            Call.STATE_CONNECTING -> "dialing"
            Call.STATE_RINGING -> "ringing"
            Call.STATE_ACTIVE -> "active"
            Call.STATE_DISCONNECTED -> "ended"
            else -> null
        } ?: return
        val endedReason = if (state == Call.STATE_DISCONNECTED) {
            call.details?.disconnectCause?.label?.toString()
        } else null
        PhoneTerminalEngine.get(this).onSystemCallStateChanged(stateName, endedReason)
    }

    fun setSpeakerRoute(speaker: Boolean) {
        val route = if (speaker) {
            CallAudioState.ROUTE_SPEAKER
        } else {
            CallAudioState.ROUTE_EARPIECE
        }
        // Only speaker or earpiece can be chosen, and errors from the platform call are swallowed.
        runCatching { setAudioRoute(route) }
    }

    fun setMicrophoneMuted(muted: Boolean) {
        runCatching { setMuted(muted) }
    }

    fun answerCurrentCall() {
        runCatching { trackedCall?.answer(VideoProfile.STATE_AUDIO_ONLY) }
    }

    fun hangupCurrentCall() {
        runCatching { trackedCall?.disconnect() }
    }

    /**
     * 把数字依次作为 DTMF 音发到当前通话：每个音 180ms，间隔 300ms；
     * ',' 暂停 900ms，其余非拨号字符忽略。
     */
    fun playDtmfDigits(digits: String) {
        // The call is captured now, so scheduled tones still reach it even if another call is
        // tracked later. For example, "12,3" plays 1 at 0–180 ms and 2 at 300–480 ms; the comma
        // adds 900, so 3 plays at 1500–1680 ms.
        val call = trackedCall ?: return
        var offset = 0L
        digits.forEach { digit ->
            when {
                digit == ',' -> {
                    offset += 900
                    return@forEach
                }
                // return@forEach acts as continue: letters, spaces and other characters schedule
                // nothing and add no delay.
                digit !in '0'..'9' && digit != '*' && digit != '#' -> return@forEach
            }
            mainHandler.postDelayed({
                runCatching { call.playDtmfTone(digit) }
            }, offset)
            mainHandler.postDelayed({
                runCatching { call.stopDtmfTone() }
            }, offset + 180)
            offset += 300
        }
    }

    private fun lookupContactName(phoneNumber: String): String? {
        // A blank number, a missing READ_CONTACTS permission, no matching row, a blank name or any
        // query error all return null, which the caller treats as not a contact. use closes the
        // cursor.
        if (phoneNumber.isBlank()) return null
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS)
            != PackageManager.PERMISSION_GRANTED
        ) return null
        return runCatching {
            val lookup = Uri.withAppendedPath(
                ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                Uri.encode(phoneNumber),
            )
            contentResolver.query(
                lookup,
                arrayOf(ContactsContract.PhoneLookup.DISPLAY_NAME),
                null,
                null,
                null,
            )?.use { cursor ->
                if (cursor.moveToFirst()) cursor.getString(0)?.takeIf { it.isNotBlank() } else null
            }
        }.getOrNull()
    }

    companion object {
        /**
         * Volatile makes a reference written on the main thread visible to other threads, and
         * private set lets only the service change it.
         */
        @Volatile
        var instance: BeldazaInCallService? = null
            private set
    }
}
