/*
 * Stand-in for the Beldaza relay (stubs only; see RELAY-API.md): pairing with the owner-side
 * confirm, heartbeat + bot list, dispatch, voice ticket and the /api/voice/stream WebSocket, all in
 * memory on MockWebServer. Bots come from a JSON file; the recognizer stand-in answers with the
 * length of the audio it received. Standalone: main(port, botsFile).
 */
package relay

import java.io.File
import java.net.InetAddress
import java.time.Instant
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.random.Random
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject

class RelayStandIn(botsJson: String, private val pairingTtlMs: Long = 5 * 60_000L) {
    private class Pairing(val code: String, val expiresAtMs: Long, var deviceToken: String? = null,
                          var terminalId: String? = null, var accountLabel: String? = null)

    private val server = MockWebServer()
    private val bots = JSONArray(botsJson)
    private val pairings = ConcurrentHashMap<String, Pairing>()
    private val tokens = ConcurrentHashMap<String, String>()
    private val tickets = ConcurrentHashMap<String, Long>()
    val heartbeats = ConcurrentHashMap<String, JSONObject>()

    val url: String get() = server.url("/").toString().trimEnd('/')

    fun start(port: Int = 0): RelayStandIn {
        server.dispatcher = object : okhttp3.mockwebserver.Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = handle(request)
        }
        server.start(InetAddress.getLoopbackAddress(), port)
        return this
    }

    fun shutdown() = server.shutdown()

    private fun json(body: Any, code: Int = 200) =
        MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(body.toString())

    private fun error(code: Int, message: String) = json(JSONObject().put("error", message), code)

    @Synchronized
    private fun handle(request: RecordedRequest): MockResponse {
        val path = request.requestUrl?.encodedPath.orEmpty()
        if (path == "/api/voice/stream") return MockResponse().withWebSocketUpgrade(VoiceSocket())
        if (request.method != "POST") return error(404, "not found")
        val body = request.body.readUtf8().ifBlank { "{}" }.let(::JSONObject)
        when (path) {
            "/api/phone-terminal/pairing" -> {
                val code = "%06d".format(Random.nextInt(1_000_000))
                val pollToken = UUID.randomUUID().toString()
                val expires = System.currentTimeMillis() + pairingTtlMs
                pairings[pollToken] = Pairing(code, expires)
                println("relay: pairing code $code for ${body.optString("terminalName")}")
                return json(JSONObject().put("code", code).put("qrUrl", "$url/pair?code=$code")
                    .put("pollToken", pollToken).put("expiresAt", Instant.ofEpochMilli(expires).toString()))
            }
            "/api/phone-terminal/pairing/poll" -> {
                val p = pairings[body.optString("pollToken")] ?: return error(404, "unknown pollToken")
                val answer = JSONObject()
                when {
                    p.deviceToken != null -> answer.put("status", "paired").put("deviceToken", p.deviceToken)
                        .put("terminalId", p.terminalId).put("accountLabel", p.accountLabel)
                    System.currentTimeMillis() > p.expiresAtMs -> answer.put("status", "expired")
                    else -> answer.put("status", "pending")
                }
                return json(answer)
            }
            "/api/phone-terminal/pairing/confirm" -> {
                val now = System.currentTimeMillis()
                val p = pairings.values.firstOrNull {
                    it.code == body.optString("code") && it.deviceToken == null && now <= it.expiresAtMs
                } ?: return error(404, "no pending pairing with that code")
                p.terminalId = "t-" + UUID.randomUUID().toString().take(8)
                p.accountLabel = body.optString("accountLabel", "owner")
                p.deviceToken = UUID.randomUUID().toString()
                tokens[p.deviceToken!!] = p.terminalId!!
                return json(JSONObject().put("terminalId", p.terminalId))
            }
        }
        val terminalId = tokens[request.getHeader("Authorization")?.removePrefix("Bearer ").orEmpty()]
            ?: return error(401, "unknown device token")
        return when (path) {
            "/api/phone-terminal/heartbeat" -> {
                heartbeats[terminalId] = body
                json(JSONObject().put("bots", bots))
            }
            "/api/phone-terminal/dispatch" -> {
                val bot = (0 until bots.length()).map { bots.getJSONObject(it) }
                    .firstOrNull { it.optString("id") == body.optString("botId") }
                    ?: return error(404, "unknown bot")
                bot.put("status", "running").put("taskSummary", body.optString("text"))
                    .put("updatedAt", Instant.now().toString())
                json(JSONObject().put("message", "${bot.optString("name")} 已接单：${body.optString("text")}"))
            }
            "/api/phone-terminal/voice/stream-ticket" -> {
                val ticket = UUID.randomUUID().toString()
                val expires = System.currentTimeMillis() + 60_000L
                tickets[ticket] = expires
                json(JSONObject().put("ticket", ticket).put("sampleRate", 16000)
                    .put("expiresAt", Instant.ofEpochMilli(expires).toString()))
            }
            else -> error(404, "not found")
        }
    }

    /** One voice stream: start (single-use ticket), audio (base64 PCM16 mono), commit, cancel. */
    private inner class VoiceSocket : WebSocketListener() {
        private var started = false
        private var sampleRate = 16000
        private var bytes = 0L

        private fun seconds() = "%.1f".format(bytes / (sampleRate * 2.0))

        override fun onMessage(webSocket: WebSocket, text: String) {
            val msg = JSONObject(text)
            when (msg.optString("type")) {
                "start" -> {
                    val expires = tickets.remove(msg.optString("ticket"))
                    if (expires == null || expires < System.currentTimeMillis()) {
                        webSocket.send(JSONObject().put("type", "error").put("message", "语音票据无效").toString())
                        webSocket.close(1008, "bad ticket")
                        return
                    }
                    started = true
                    sampleRate = msg.optInt("sampleRate", 16000)
                }
                "audio" -> if (started) {
                    bytes += Base64.getDecoder().decode(msg.optString("data")).size
                    webSocket.send(JSONObject().put("type", "interim").put("text", "听到 ${seconds()} 秒").toString())
                }
                "commit" -> webSocket.send(
                    if (bytes == 0L) JSONObject().put("type", "error").put("message", "没有收到语音").toString()
                    else JSONObject().put("type", "done").put("text", "语音 ${seconds()} 秒").toString(),
                )
                "cancel" -> webSocket.close(1000, "cancelled")
            }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = Unit
    }
}

/** Standalone relay: `main(port, botsFile)`; blocks until killed. */
fun main(args: Array<String>) {
    val port = args.getOrNull(0)?.toInt() ?: 8787
    val botsFile = File(args.getOrNull(1) ?: "stubs/relay/bots.json")
    val relay = RelayStandIn(botsFile.readText()).start(port)
    println("relay stand-in on ${relay.url} with bots from $botsFile")
    Thread.currentThread().join()
}
