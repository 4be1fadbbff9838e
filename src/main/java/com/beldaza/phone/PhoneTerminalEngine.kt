/*
 * The terminal's one engine per process: it holds the UI state every screen and service reads,
 * keeps the launcher settings in TerminalPrefs, and speaks to the relay (account pairing,
 * heartbeat and bot list, command dispatch, voice dictation) on its own background scope.
 */
package com.beldaza.phone

import android.content.Context
import com.beldaza.phone.face.FaceSurfaceTheme
import com.beldaza.phone.face.LauncherGridMode
import com.beldaza.phone.setup.BeldazaSetupAccessibilityService
import com.beldaza.phone.setup.BuiltinShellController
import com.beldaza.phone.voice.BeldazaRealtimeDictation
import com.beldaza.phone.voice.VoiceDictationState
import java.io.IOException
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * The private constructor means the only instance comes from get in the companion, and screens and
 * services share its state.
 */
class PhoneTerminalEngine private constructor(context: Context) {
    /**
     * The application context is kept, so the shared instance does not hold on to whatever
     * Activity was passed to get.
     */
    private val appContext = context.applicationContext
    val prefs = TerminalPrefs(appContext)

    /**
     * The state is seeded from prefs, so after a restart the last theme, grid mode, focus and pins
     * show before any network answer; a null focused id becomes an empty string.
     */
    private val _state = MutableStateFlow(
        TerminalUiState(
            focusedBotId = prefs.focusedBotId.orEmpty(),
            pinnedBotIds = prefs.pinnedBotIds,
            gridMode = prefs.gridMode,
            faceTheme = prefs.faceTheme,
            serverUrl = prefs.serverUrl,
        ),
    )
    val state: StateFlow<TerminalUiState> = _state.asStateFlow()

    /**
     * With a SupervisorJob, one failing child such as a pairing job does not cancel the
     * collectors. Dispatchers.IO suits the blocking OkHttp calls.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    init {
        // The builtin shell's setup progress and helper status reach the screens through this state.
        val shell = BuiltinShellController.get(appContext)
        // update is an atomic read-modify-write, so these collectors and the public methods each
        // change only their own fields without losing the others' writes.
        scope.launch { shell.wirelessState.collect { w -> _state.update { it.copy(wirelessState = w) } } }
        scope.launch { shell.shellState.collect { h -> _state.update { it.copy(shellState = h) } } }
        scope.launch {
            BeldazaSetupAccessibilityService.assistState.collect { a -> _state.update { it.copy(assistState = a) } }
        }
    }
    /**
     * Property initializers and init blocks run in order of declaration, so the init block above
     * must not touch http or dictation; the one below can.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .build()
    /**
     * The lambdas read the server URL and token on each use, so later pairing or URL changes reach
     * dictation without rebuilding it.
     */
    private val dictation = BeldazaRealtimeDictation(appContext, http, { prefs.serverUrl }, { prefs.deviceToken })
    /**
     * Both fields are written and read from different threads: the caller's thread and the IO
     * scope.
     */
    @Volatile private var pairingJob: Job? = null
    @Volatile private var voiceSession: BeldazaRealtimeDictation.Session? = null

    init {
        // A paired terminal reconnects at process start; a start from the background may refuse the service.
        if (prefs.isPaired) {
            scope.launch {
                // runCatching swallows a refused service start, so the heartbeat below still runs.
                runCatching { PhoneTerminalService.start(appContext) }
                sendHeartbeat()
            }
        }
    }

    fun cycleTheme() = selectTheme(_state.value.faceTheme.next())

    fun selectTheme(theme: FaceSurfaceTheme) {
        // Prefs are written before the state, so anything reading prefs after the state changes
        // sees the same theme.
        prefs.faceTheme = theme
        _state.update { it.copy(faceTheme = theme) }
    }

    fun selectGridMode(mode: LauncherGridMode) {
        prefs.gridMode = mode
        _state.update { it.copy(gridMode = mode) }
    }

    fun focusBot(botId: String) {
        prefs.focusedBotId = botId
        _state.update { it.copy(focusedBotId = botId) }
    }

    /** Pins or unpins a bot; the prefs keep at most 9 pins, and the state reads them back. */
    fun togglePinBot(botId: String) {
        val pins = _state.value.pinnedBotIds
        // Toggling is by membership: with pins a and b, toggling b leaves a, and toggling c adds
        // it.
        prefs.pinnedBotIds = if (botId in pins) pins - botId else pins + botId
        _state.update { it.copy(pinnedBotIds = prefs.pinnedBotIds) }
    }

    fun setDemoSquad(enabled: Boolean) {
        _state.update { it.copy(demoSquadActive = enabled) }
    }

    fun updateServerUrl(url: String) {
        prefs.serverUrl = url
        // The state takes prefs.serverUrl back instead of url, so it shows whatever value prefs
        // actually stored.
        _state.update { it.copy(serverUrl = prefs.serverUrl) }
    }

    /** Asks the relay for a pairing code and QR, then polls until the owner confirms or it expires. */
    fun refreshAccountPairing() {
        // Cancelling the previous job keeps one poll loop at a time; the new job replaces it.
        pairingJob?.cancel()
        _state.update { it.copy(pairingBusy = true, pairingError = null) }
        pairingJob = scope.launch {
            try {
                // auth is false because no device token exists before pairing. A missing code,
                // qrUrl or pollToken makes getString throw, and the generic catch below reports
                // it.
                val session = postJson(
                    "/api/phone-terminal/pairing",
                    JSONObject().put("terminalName", prefs.terminalName)
                        .put("model", DeviceStatusCollector.friendlyModelName()),
                    auth = false,
                )
                _state.update {
                    it.copy(
                        pairingBusy = false,
                        pairingCode = session.getString("code"),
                        pairingQrUrl = session.getString("qrUrl"),
                    )
                }
                val poll = JSONObject().put("pollToken", session.getString("pollToken"))
                // The loop ends only on paired, expired, cancellation or an exception; any other
                // status, including none, polls again after PAIRING_POLL_MS.
                while (true) {
                    delay(PAIRING_POLL_MS)
                    val answer = postJson("/api/phone-terminal/pairing/poll", poll, auth = false)
                    when (answer.optString("status")) {
                        "paired" -> {
                            // The token is stored before the service start and the heartbeat,
                            // because postJson reads it for the Authorization header.
                            prefs.deviceToken = answer.getString("deviceToken")
                            prefs.terminalId = answer.getString("terminalId")
                            prefs.accountLabel = answer.optString("accountLabel")
                            _state.update { it.copy(pairingCode = null, pairingQrUrl = null) }
                            PhoneTerminalService.start(appContext)
                            sendHeartbeat()
                            return@launch
                        }
                        "expired" -> {
                            _state.update {
                                it.copy(pairingCode = null, pairingQrUrl = null, pairingError = "配对码已过期，请点击刷新")
                            }
                            return@launch
                        }
                    }
                }
            } catch (e: CancellationException) {
                // Rethrowing cancellation keeps a cancelled job, such as one replaced by a new
                // refresh, from writing an error over the new job's state.
                throw e
            } catch (e: Exception) {
                // This covers network failures, RelayHttpException for non-2xx answers and
                // malformed JSON alike.
                _state.update {
                    it.copy(pairingBusy = false, pairingCode = null, pairingQrUrl = null, pairingError = "暂时无法连接云端，请点击刷新")
                }
            }
        }
    }

    fun refresh() {
        // sendHeartbeat blocks on the network, so refresh moves it onto the IO scope.
        scope.launch { sendHeartbeat() }
    }

    /** One heartbeat with the device telemetry; the answer's bots replace the list. Blocking: call off the main thread. */
    fun sendHeartbeat() {
        // An unpaired terminal only marks itself disconnected and makes no request.
        if (!prefs.isPaired) {
            _state.update { it.copy(connected = false) }
            return
        }
        val telemetry = DeviceStatusCollector.collect(appContext)
        val body = JSONObject()
            .put("model", telemetry.model)
            .put("osVersion", telemetry.osVersion)
            .put("batteryPct", telemetry.batteryPct)
            .put("simReady", telemetry.simReady)
            .put("carrier", telemetry.carrier)
            .put("simSlots", telemetry.simSlotsJson())
            .put("isDefaultDialer", telemetry.isDefaultDialer)
            .put("isDefaultLauncher", telemetry.isDefaultLauncher)
            .put("batteryUnrestricted", telemetry.batteryUnrestricted)
            .put("hasPhonePermissions", telemetry.hasPhonePermissions)
            .put("hasAudioPermission", telemetry.hasAudioPermission)
        // On any failure the old bot list stays and only connected turns false; a 401 has already
        // emptied the list inside postJson.
        val answer = try {
            postJson("/api/phone-terminal/heartbeat", body)
        } catch (e: Exception) {
            _state.update { it.copy(connected = false) }
            return
        }
        val botsJson = answer.optJSONArray("bots")
        // A missing bots array gives zero iterations and an empty list, which clears the bots. The
        // !! below runs only when the length is above zero, so botsJson is not null there.
        val bots = (0 until (botsJson?.length() ?: 0)).map { i ->
            val botJson = botsJson!!.getJSONObject(i)
            PhoneBotItem(
                id = botJson.getString("id"),
                name = botJson.optString("name"),
                rawColor = botJson.optString("color"),
                isMain = botJson.optBoolean("isMain"),
                status = botJson.optString("status", "idle"),
                taskSummary = botJson.optString("taskSummary"),
                preview = botJson.optString("preview"),
                updatedAt = botJson.optString("updatedAt"),
            )
        }
        _state.update { it.copy(connected = true, bots = bots) }
    }

    fun dispatchCommand(botId: String, text: String) {
        // A bot id that is not in the current list shows as the id itself.
        val botName = _state.value.bots.firstOrNull { it.id == botId }?.name ?: botId
        // Busy state and a sending message appear at once, before the network call.
        _state.update { it.copy(dispatchBusy = true, lastDispatchMessage = "正在发给 $botName…") }
        scope.launch {
            // A blank or missing server message falls back to the default sent text.
            val message = try {
                postJson("/api/phone-terminal/dispatch", JSONObject().put("botId", botId).put("text", text))
                    .optString("message").ifBlank { "已发给 $botName" }
            } catch (e: Exception) {
                // A failed dispatch adds no activity record and sends no heartbeat.
                _state.update { it.copy(dispatchBusy = false, lastDispatchMessage = "发送失败，请稍后重试") }
                return@launch
            }
            // The record goes in front of the list, so recentActivities stays newest first.
            val record = BotActivityRecord(id = UUID.randomUUID().toString(), kind = "dispatch", title = botName, detail = text)
            _state.update {
                it.copy(dispatchBusy = false, lastDispatchMessage = message, recentActivities = listOf(record) + it.recentActivities)
            }
            // This runs in the same coroutine after the record, so bot statuses update soon after
            // a dispatch.
            sendHeartbeat()
        }
    }

    fun startVoiceHold() {
        // Any earlier session is cancelled, so only one recording runs at a time.
        voiceSession?.cancel()
        // A fresh VoiceDictationState clears the interim text, level and any earlier error.
        _state.update { it.copy(voiceState = VoiceDictationState(active = true)) }
        voiceSession = dictation.startSession(
            onInterim = { text -> _state.update { it.copy(voiceState = it.voiceState.copy(interimText = text)) } },
            onLevel = { level -> _state.update { it.copy(voiceState = it.voiceState.copy(level = level)) } },
            onError = { message ->
                _state.update {
                    // A null or blank error message falls back to the default text.
                    it.copy(voiceState = VoiceDictationState(error = message?.ifBlank { null } ?: "语音识别暂时不可用"))
                }
            },
        )
    }

    fun setVoiceHoldCancelling(cancelling: Boolean) {
        _state.update { it.copy(voiceState = it.voiceState.copy(cancelling = cancelling)) }
    }

    /** Release of the talk button: cancel drops the session, else the text goes to [TerminalUiState.pendingVoiceText]. */
    fun finishVoiceHold(botId: String, cancel: Boolean, sendDirectly: Boolean) {
        val session = voiceSession
        // The field is cleared before anything else, so a second release finds null and only
        // resets the voice state.
        voiceSession = null
        if (session == null || cancel) {
            session?.cancel()
            _state.update { it.copy(voiceState = it.voiceState.copy(active = false, cancelling = false, level = 0f)) }
            return
        }
        // committing stays set until the commit below finishes and the state is replaced.
        _state.update { it.copy(voiceState = it.voiceState.copy(cancelling = false, committing = true)) }
        scope.launch {
            // The commit runs on the IO scope, off the caller's thread.
            val text = session.commit()
            // The new voice state keeps only the error; blank text keeps the previous
            // pendingVoiceText instead of clearing it.
            _state.update {
                it.copy(
                    voiceState = VoiceDictationState(error = it.voiceState.error),
                    pendingVoiceText = text.ifBlank { it.pendingVoiceText },
                )
            }
            // Only non-blank text is sent; dispatchCommand starts its own coroutine.
            if (sendDirectly && text.isNotBlank()) dispatchCommand(botId, text)
        }
    }

    fun consumeVoiceText() {
        _state.update { it.copy(pendingVoiceText = null) }
    }

    fun onIncomingSystemCall(phoneNumber: String, callerName: String?, isContact: Boolean) {
        // An incoming call replaces any call already held in the state.
        _state.update {
            it.copy(
                activeCall = ActiveCallUi(
                    callId = UUID.randomUUID().toString(),
                    phoneNumber = phoneNumber,
                    direction = "incoming",
                    mode = if (isContact) "contact" else "unknown",
                    goal = callerName.orEmpty(),
                    state = "ringing",
                    phase = "ringing",
                ),
            )
        }
    }

    /** Telecom state names from BeldazaInCallService; "ended" may arrive twice and logs the call once. */
    fun onSystemCallStateChanged(state: String, endedReason: String?) {
        _state.update { s ->
            val call = s.activeCall
            if (state == "ended") {
                // With no call held, the state is returned unchanged, so nothing is recorded.
                if (call == null) return@update s
                // The record reuses the call's id and titles it with the caller name, or with the
                // number when the name is blank.
                val record = BotActivityRecord(
                    id = call.callId,
                    kind = "call",
                    title = call.goal.ifBlank { call.phoneNumber },
                    detail = endedReason?.takeIf { it.isNotBlank() } ?: "通话结束",
                )
                return@update s.copy(activeCall = null, recentActivities = listOf(record) + s.recentActivities)
            }
            // A state change with no call held starts an outgoing system call with an empty
            // number.
            val base = call ?: ActiveCallUi(
                callId = UUID.randomUUID().toString(),
                phoneNumber = "",
                direction = "outgoing",
                mode = "system",
                goal = "",
                state = state,
            )
            s.copy(
                activeCall = base.copy(
                    state = state,
                    phase = state,
                    startedAtMs = if (state == "active") base.startedAtMs ?: System.currentTimeMillis() else base.startedAtMs,
                ),
            )
        }
    }

    private class RelayHttpException(code: Int) : IOException("HTTP $code")

    /** POSTs JSON to the relay and returns the answer; a 401 on an authed call unpairs the terminal. */
    private fun postJson(path: String, body: JSONObject, auth: Boolean = true): JSONObject {
        /**
         * The URL is the stored server URL with the path appended as is.
         */
        val request = Request.Builder()
            .url(prefs.serverUrl + path)
            .post(body.toString().toRequestBody(JSON_MEDIA_TYPE))
        /**
         * A null token still sends the header, with an empty bearer value.
         */
        if (auth) request.header("Authorization", "Bearer ${prefs.deviceToken.orEmpty()}")
        /**
         * execute blocks the calling thread, and use closes the response on every path.
         */
        http.newCall(request.build()).execute().use { response ->
            if (auth && response.code == 401) {
                prefs.clearPairing()
                dictation.clearCachedTicket()
                _state.update { it.copy(connected = false, bots = emptyList()) }
            }
            if (!response.isSuccessful) throw RelayHttpException(response.code)
            // A null or blank body becomes an empty object, so callers get the defaults from
            // optString; a body that is not JSON throws.
            return JSONObject(response.body?.string().orEmpty().ifBlank { "{}" })
        }
    }

    companion object {
        private const val PAIRING_POLL_MS = 2_000L
        private val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()

        @Volatile private var instance: PhoneTerminalEngine? = null

        /**
         * The volatile field with a second check inside synchronized means a single instance is
         * built even when threads race.
         */
        fun get(context: Context): PhoneTerminalEngine =
            instance ?: synchronized(this) {
                // Only the first call's context is used; later calls ignore their argument.
                instance ?: PhoneTerminalEngine(context).also { instance = it }
            }
    }
}
