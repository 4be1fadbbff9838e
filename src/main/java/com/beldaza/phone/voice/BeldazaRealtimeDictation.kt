/*
 * Streams push-to-talk dictation: microphone PCM is recorded and sent as base64 JSON frames over a
 * WebSocket, and the transcript comes back as interim text and a final result. A session starts
 * recording and opens the socket at the same time. Audio is buffered until the socket is open and
 * a stream ticket has been obtained from the shared cache, a running prefetch, or a direct HTTP
 * fetch; only then are the start frame and the buffered audio sent. Commit, cancel, server `done`,
 * server errors and socket failures all end the session through one-shot atomic flags, so only one
 * outcome completes the session's final-text result. A finished session fetches a ticket for the
 * next one.
 */
package com.beldaza.phone.voice

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.util.Base64
import android.util.Log
import androidx.core.content.ContextCompat
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Instant
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.sqrt
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

/**
 * Streams PCM to `/api/voice/stream` while the user holds the mic.
 * - Stream tickets can be prefetched and are reused while still valid
 * - Uses VOICE_RECOGNITION audio source + short post-release tail
 */
class BeldazaRealtimeDictation(
    private val appContext: Context,
    private val http: OkHttpClient,
    private val serverUrlProvider: () -> String,
    private val deviceTokenProvider: () -> String?,
) {
    /**
     * Holds the audio format constants, ticket timing thresholds, and the URL mapping that both
     * sessions and ticket fetches use.
     */
    companion object {
        private const val SAMPLE_RATE = 16000
        /**
         * With 16000 Hz this gives 640 samples, or 1280 bytes, per captured chunk.
         */
        private const val CHUNK_MS = 40
        /** Delay after release before the mic is stopped. */
        private const val RELEASE_TAIL_MS = 110L
        /** After commit, wait at most this long for `done`. */
        private const val COMMIT_TIMEOUT_MS = 4800L
        /**
         * At 40 ms per chunk, 96 chunks hold about 3.84 s of audio captured before the stream is
         * ready; later chunks are dropped, not queued.
         */
        private const val MAX_PENDING_CHUNKS = 96
        /** A cached ticket with at least this much time left is not fetched again. */
        private const val TICKET_PREFETCH_REUSE_MS = 9_000L
        /** Minimum ticket lifetime left for a cached ticket to be used by a session. */
        private const val TICKET_MIN_REMAINING_MS = 6_000L
        private const val TAG = "BeldazaRealtimeDictation"
        private val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()

        fun toVoiceStreamWsUrl(apiBase: String): String {
            val trimmed = apiBase.trim().trimEnd('/')
            val base = when {
                trimmed.startsWith("https://") -> "wss://" + trimmed.removePrefix("https://")
                trimmed.startsWith("http://") -> "ws://" + trimmed.removePrefix("http://")
                else -> trimmed
            }
            return "$base/api/voice/stream"
        }
    }

    /**
     * SupervisorJob keeps a failed ticket fetch or capture loop from cancelling sibling
     * coroutines, and the IO dispatcher allows the blocking recorder reads and HTTP calls.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Shared between prefetch and sessions; a session takes the ticket and clears it, so a cached
     * ticket is used by at most one session.
     */
    @Volatile private var cachedTicket: CachedTicket? = null
    /**
     * Lets a starting session wait for an in-flight fetch instead of issuing a second request.
     */
    @Volatile private var prefetchJob: Job? = null

    private data class CachedTicket(
        val serverUrl: String,
        val ticket: String,
        val sampleRate: Int,
        val expiresAtMs: Long,
    )

    fun hasRecordPermission(): Boolean =
        ContextCompat.checkSelfPermission(appContext, Manifest.permission.RECORD_AUDIO) ==
            PackageManager.PERMISSION_GRANTED

    /** Fetches a single-use stream ticket in the background and caches it. */
    fun prefetchTicket() {
        // Prefetch returns silently without a non-blank device token or a server URL; startSession
        // reports those cases instead.
        val token = deviceTokenProvider()?.takeIf { it.isNotBlank() } ?: return
        val baseUrl = serverUrlProvider().trimEnd('/')
        if (baseUrl.isEmpty()) return
        val now = System.currentTimeMillis()
        val cached = cachedTicket
        // Skips the fetch when a ticket for the same server has more than 9 s left, for example
        // one expiring 20 s from now.
        if (
            cached != null &&
            cached.serverUrl == baseUrl &&
            now + TICKET_PREFETCH_REUSE_MS < cached.expiresAtMs
        ) {
            return
        }
        // Only one prefetch runs at a time; a second call while it is active does nothing.
        prefetchJob?.let { job ->
            if (job.isActive) return
        }
        prefetchJob = scope.launch {
            val fresh = fetchTicketOnce(baseUrl, token)
            if (fresh != null) cachedTicket = fresh
        }
    }

    fun clearCachedTicket() {
        cachedTicket = null
    }

    /**
     * Starts capturing immediately and opens the WS in parallel.
     * All callbacks fire on [Dispatchers.IO] / WebSocket threads — callers should marshal to Main.
     */
    fun startSession(
        onInterim: (String) -> Unit,
        onLevel: (Float) -> Unit,
        onError: (String?) -> Unit,
    ): Session? {
        if (!hasRecordPermission()) {
            onError("请先允许麦克风权限后再按住说话")
            return null
        }
        val token = deviceTokenProvider()?.takeIf { it.isNotBlank() }
        if (token == null) {
            onError("请先完成 Beldaza 账号配对后再使用语音")
            return null
        }
        val baseUrl = serverUrlProvider().trimEnd('/')
        if (baseUrl.isEmpty()) {
            onError("服务端地址未配置")
            return null
        }
        // Recording and connecting start before the Session is returned, so callbacks may fire
        // before the caller stores it.
        return Session(
            baseUrl = baseUrl,
            deviceToken = token,
            onInterim = onInterim,
            onLevel = onLevel,
            onError = onError,
        ).also { it.start() }
    }

    /** One ticket + one active WebSocket per [Session]. */
    inner class Session internal constructor(
        private val baseUrl: String,
        private val deviceToken: String,
        private val onInterim: (String) -> Unit,
        private val onLevel: (Float) -> Unit,
        private val onError: (String?) -> Unit,
    ) {
        /**
         * Cancel runs once; its effects win over every later outcome.
         */
        private val cancelled = AtomicBoolean(false)
        /**
         * Set once by whichever of commit, done, failure or cancel ends the session first; nearly
         * every path checks it before acting.
         */
        private val settled = AtomicBoolean(false)
        /**
         * Marks that the user released the button; after that, socket closes or failures are
         * treated as an end with the text so far rather than as errors.
         */
        private val committed = AtomicBoolean(false)
        private val wsOpen = AtomicBoolean(false)
        /**
         * Ensures the start frame goes out once, although onOpen and the ticket path both try to
         * send it.
         */
        private val startSent = AtomicBoolean(false)
        /**
         * Audio captured before the socket is open and started is held here, in capture order.
         */
        private val pendingChunks = ConcurrentLinkedQueue<String>()
        /**
         * Completed at most once with the final text; commit awaits it.
         */
        private val finalDeferred = CompletableDeferred<String>()
        @Volatile private var ws: WebSocket? = null
        @Volatile private var audioRecord: AudioRecord? = null
        @Volatile private var recordJob: Job? = null
        @Volatile private var networkJob: Job? = null
        @Volatile private var readyTicket: CachedTicket? = null

        /**
         * The most recent non-blank transcript, used as a fallback whenever no final text arrives.
         */
        @Volatile private var latestText: String = ""

        fun start() {
            recordJob = scope.launch { capturePcmLoop() }
            networkJob = scope.launch { connectAndHandshake() }
        }

        /** Called when the user releases the hold button. Returns final text (may be partial on timeout). */
        suspend fun commit(): String {
            // Cancel returns an empty result; a session that already settled returns its last
            // transcript right away.
            if (cancelled.get()) return ""
            if (settled.get()) return latestText.trim()
            committed.set(true)
            // Keeps recording briefly after release so the end of the last word is captured before
            // the mic stops.
            delay(RELEASE_TAIL_MS)
            if (cancelled.get()) return ""
            stopAudioCapture()
            onLevel(0f)
            // If start has not been sent yet, this sends nothing; the commit frame then goes out
            // from trySendStartAndFlush once the handshake completes.
            sendCommitFrameIfReady()

            // A done message, failure or close completes the deferred earlier; after 4.8 s with no
            // result the last interim text is used.
            val finalText = withTimeoutOrNull(COMMIT_TIMEOUT_MS) { finalDeferred.await() }
                ?: latestText
            val resolved = finalText.trim()
            settleAndClose(resolved)
            return resolved
        }

        fun cancel() {
            // compareAndSet makes repeated cancel calls no-ops.
            if (!cancelled.compareAndSet(false, true)) return
            settled.set(true)
            stopAudioCapture()
            onLevel(0f)
            runCatching {
                // The cancel frame is only sent when the socket is open; the socket is closed
                // either way.
                if (wsOpen.get()) {
                    ws?.send(JSONObject().put("type", "cancel").toString())
                }
            }
            closeSocket()
            if (!finalDeferred.isCompleted) finalDeferred.complete("")
        }

        /**
         * Runs on the IO dispatcher and blocks in recorder.read until cancel, settlement, or a
         * read failure after commit.
         */
        private fun capturePcmLoop() {
            val minBuffer = AudioRecord.getMinBufferSize(
                SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
            )
            if (minBuffer <= 0) {
                fail("")
                return
            }
            // Uses twice the platform minimum, or 5120 bytes (four 40 ms chunks of 16-bit
            // samples), whichever is larger.
            val bufferSize = maxOf(minBuffer * 2, SAMPLE_RATE * CHUNK_MS / 1000 * 2 * 4)
            val recorder = runCatching {
                AudioRecord(
                    MediaRecorder.AudioSource.VOICE_RECOGNITION,
                    SAMPLE_RATE,
                    AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT,
                    bufferSize,
                )
            }.getOrNull()
            // A constructor exception and an uninitialized recorder are handled the same way:
            // release what exists and report failure.
            if (recorder == null || recorder.state != AudioRecord.STATE_INITIALIZED) {
                runCatching { recorder?.release() }
                fail("无法打开麦克风，请检查系统权限")
                return
            }
            audioRecord = recorder
            val chunkSamples = SAMPLE_RATE * CHUNK_MS / 1000
            val buffer = ShortArray(chunkSamples)
            // Little-endian order gives the 16-bit PCM byte layout sent in each audio frame.
            val byteBuffer = ByteBuffer.allocate(chunkSamples * 2).order(ByteOrder.LITTLE_ENDIAN)

            try {
                recorder.startRecording()
                while (!cancelled.get() && !settled.get()) {
                    val read = recorder.read(buffer, 0, buffer.size)
                    // Once commit has stopped the recorder, reads stop returning data, so the loop
                    // exits; before commit an empty read is retried.
                    if (read <= 0) {
                        if (committed.get()) break
                        continue
                    }
                    byteBuffer.clear()
                    var sumSquares = 0.0
                    for (i in 0 until read) {
                        val sample = buffer[i]
                        sumSquares += sample.toDouble() * sample.toDouble()
                        byteBuffer.putShort(sample)
                    }
                    val rms = sqrt(sumSquares / read)
                    // The level is RMS relative to full scale, scaled by 7.5 and capped at 1; an
                    // RMS of 1000 gives about 0.229.
                    onLevel((rms / 32768.0 * 7.5).toFloat().coerceAtMost(1f))

                    // Copies only the bytes actually read, so a short read of 300 samples sends
                    // 600 bytes.
                    val pcm = ByteArray(read * 2)
                    System.arraycopy(byteBuffer.array(), 0, pcm, 0, pcm.size)
                    val encoded = Base64.encodeToString(pcm, Base64.NO_WRAP)
                    enqueueOrSendAudio(encoded)
                }
            } catch (e: Throwable) {
                // Exceptions after cancel or commit are expected from stopping the recorder
                // mid-read and are not reported.
                if (!cancelled.get() && !committed.get()) {
                    Log.w(TAG, "AudioRecord error: ${e.message}")
                    fail("录音中断，请重试")
                }
            } finally {
                // Releases the recorder on every exit; stopAudioCapture does nothing if commit or
                // fail already released it.
                stopAudioCapture()
            }
        }

        private suspend fun connectAndHandshake() {
            val wsUrl = toVoiceStreamWsUrl(baseUrl)
            val request = Request.Builder().url(wsUrl).build()
            // The socket is created before the ticket is known, so connecting and fetching the
            // ticket overlap.
            ws = http.newWebSocket(
                request,
                object : WebSocketListener() {
                    // A socket that opens after the session ended is closed immediately.
                    override fun onOpen(webSocket: WebSocket, response: Response) {
                        if (cancelled.get() || settled.get()) {
                            webSocket.close(1000, "cancelled")
                            return
                        }
                        wsOpen.set(true)
                        trySendStartAndFlush()
                    }

                    // Messages after settlement or cancel are ignored, so a late done cannot
                    // overwrite the result.
                    override fun onMessage(webSocket: WebSocket, text: String) {
                        if (cancelled.get() || settled.get()) return
                        val msg = runCatching { JSONObject(text) }.getOrNull() ?: return
                        when (msg.optString("type")) {
                            "final", "interim" -> {
                                // Blank interim or final texts are ignored and do not clear
                                // earlier text.
                                val partial = msg.optString("text", "")
                                if (partial.isNotBlank()) {
                                    latestText = partial
                                    onInterim(partial)
                                }
                            }
                            "done" -> {
                                // A done without text settles with the last interim transcript.
                                val finalText = msg.optString("text", "").ifBlank { latestText }
                                settleAndClose(finalText.trim())
                            }
                            "error" -> {
                                // The server's message is passed to onError, with a fixed message
                                // when it is blank.
                                fail(msg.optString("message", "").ifBlank { "语音识别暂时不可用" })
                            }
                        }
                    }

                    // A failure after speech or release still ends with the text so far; only an
                    // early failure with no text is an error.
                    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                        wsOpen.set(false)
                        if (cancelled.get() || settled.get()) return
                        if (committed.get() || latestText.isNotBlank()) {
                            settleAndClose(latestText.trim())
                        } else {
                            fail("")
                        }
                    }

                    // A clean close before commit with no text does not settle; commit then waits
                    // up to its timeout.
                    override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                        wsOpen.set(false)
                        if (cancelled.get() || settled.get()) return
                        if (committed.get() || latestText.isNotBlank()) {
                            settleAndClose(latestText.trim())
                        }
                    }
                },
            )

            // Wait for a running prefetch before fetching a ticket ourselves.
            val ticket = consumeCachedTicket(baseUrl)
                ?: run {
                    // Blocks until any running prefetch finishes, then checks the cache again
                    // before making a direct fetch.
                    prefetchJob?.join()
                    consumeCachedTicket(baseUrl)
                }
                ?: fetchTicketOnce(baseUrl, deviceToken)
            // The ticket may arrive after cancel or settlement; it is then discarded unused.
            if (cancelled.get() || settled.get()) return
            if (ticket == null) {
                fail("")
                return
            }
            // Publishing the ticket before trySendStartAndFlush lets onOpen send start if the
            // socket opens later.
            readyTicket = ticket
            trySendStartAndFlush()
        }

        /**
         * Called from both onOpen and the ticket path; it only proceeds once the ticket, socket
         * and open state are all present.
         */
        private fun trySendStartAndFlush() {
            if (cancelled.get() || settled.get()) return
            val ticket = readyTicket ?: return
            val socket = ws ?: return
            if (!wsOpen.get()) return
            // The start frame precedes all audio, and queued chunks follow in capture order.
            if (!startSent.compareAndSet(false, true)) return
            socket.send(
                JSONObject()
                    .put("type", "start")
                    .put("ticket", ticket.ticket)
                    .put("language", "")
                    .put("sampleRate", ticket.sampleRate)
                    .toString(),
            )
            while (true) {
                val chunk = pendingChunks.poll() ?: break
                socket.send(JSONObject().put("type", "audio").put("data", chunk).toString())
            }
            // Sends the commit that sendCommitFrameIfReady had to skip when release came before
            // the handshake.
            if (committed.get()) sendCommitFrameIfReady()
        }

        /**
         * Audio goes straight to the socket only after start was sent; otherwise it is queued, or
         * dropped when the queue is full.
         */
        private fun enqueueOrSendAudio(pcmBase64: String) {
            if (cancelled.get() || settled.get()) return
            val socket = ws
            if (socket != null && wsOpen.get() && startSent.get()) {
                socket.send(JSONObject().put("type", "audio").put("data", pcmBase64).toString())
                return
            }
            if (pendingChunks.size < MAX_PENDING_CHUNKS) {
                pendingChunks.offer(pcmBase64)
            }
        }

        private fun sendCommitFrameIfReady() {
            val socket = ws ?: return
            if (!wsOpen.get() || !startSent.get()) return
            socket.send(JSONObject().put("type", "commit").toString())
        }

        /**
         * Clearing the field first makes repeated calls from commit, fail, cancel and the capture
         * loop release the recorder once.
         */
        private fun stopAudioCapture() {
            val recorder = audioRecord ?: return
            audioRecord = null
            runCatching { recorder.stop() }
            runCatching { recorder.release() }
        }

        private fun closeSocket() {
            val socket = ws ?: return
            ws = null
            wsOpen.set(false)
            runCatching { socket.close(1000, "done") }
        }

        /**
         * The first caller wins; it stops capture, closes the socket, completes the result and
         * starts a prefetch for the next session.
         */
        private fun settleAndClose(finalText: String) {
            if (!settled.compareAndSet(false, true)) return
            stopAudioCapture()
            onLevel(0f)
            closeSocket()
            if (!finalDeferred.isCompleted) finalDeferred.complete(finalText)
            prefetchTicket()
        }

        private fun fail(message: String) {
            // Failure after cancel stays silent, and failure after settlement does not call
            // onError.
            if (cancelled.get()) return
            if (!settled.compareAndSet(false, true)) return
            stopAudioCapture()
            onLevel(0f)
            closeSocket()
            // Commit still receives whatever text was recognized before the failure.
            if (!finalDeferred.isCompleted) {
                finalDeferred.complete(latestText.trim())
            }
            onError(message)
        }
    }

    /**
     * A ticket needs more than 6 s of remaining lifetime and a matching server URL; a returned
     * ticket is removed from the cache.
     */
    private fun consumeCachedTicket(baseUrl: String): CachedTicket? {
        val cached = cachedTicket ?: return null
        val now = System.currentTimeMillis()
        if (cached.serverUrl != baseUrl || now + TICKET_MIN_REMAINING_MS >= cached.expiresAtMs) {
            return null
        }
        cachedTicket = null
        return cached
    }

    /**
     * Performs a blocking HTTP call, so it is only called from the IO scope; any exception or
     * non-success response yields null.
     */
    private fun fetchTicketOnce(baseUrl: String, token: String): CachedTicket? =
        runCatching {
            val req = Request.Builder()
                .url("$baseUrl/api/phone-terminal/voice/stream-ticket")
                .header("Authorization", "Bearer $token")
                .post("{}".toRequestBody(JSON_MEDIA_TYPE))
                .build()
            http.newCall(req).execute().use { response ->
                if (!response.isSuccessful) {
                    Log.d(TAG, "voice ticket HTTP ${response.code}")
                    return null
                }
                val body = response.body?.string() ?: return null
                val json = JSONObject(body)
                val ticket = json.optString("ticket").trim()
                if (ticket.isEmpty()) return null
                // Missing sample rate defaults to 16000; values outside 8000 to 48000 are clamped,
                // so 96000 becomes 48000.
                val sampleRate = json.optInt("sampleRate", SAMPLE_RATE).coerceIn(8000, 48000)
                // A missing or unparsable expiry is treated as 25 s from now.
                val expiresAtMs = runCatching {
                    Instant.parse(json.optString("expiresAt", "")).toEpochMilli()
                }.getOrElse { System.currentTimeMillis() + 25_000L }
                CachedTicket(baseUrl, ticket, sampleRate, expiresAtMs)
            }
        }.onFailure { e ->
            Log.d(TAG, "voice ticket fetch failed: ${e.message}")
        }.getOrNull()
}
