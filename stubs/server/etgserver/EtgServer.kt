// Stand-in for the EasyTradeGame game server (REST <base>/rest/etg/client/v1/*, the ASP.NET SignalR 2 hub "etgHub"
// and the web pages named in Config), for local runs and tests; see Game.kt for the game itself. Plain JDK sockets:
// signalr4j 2.0.4 always tries WebSockets first and gives up (instead of falling back) when that fails, and the JDK's
// HttpServer cannot upgrade a connection, so this speaks HTTP/1.1 + WebSocket itself. Only the webSockets transport is
// served. Listens on 127.0.0.1:27080 (system property etg.server.port). Run: java -cp ... etgserver.EtgServerKt
package etgserver

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URLDecoder
import java.security.MessageDigest
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

/** One hub (SignalR WebSocket) connection and what it is subscribed to. */
class Hub(val session: String, private val out: OutputStream) {
    val spots = LinkedHashSet<String>()
    val charts = LinkedHashMap<String, Int>()
    val opens = LinkedHashMap<String, Pair<Int, Double>>() // requestId -> productId, risk
    val closes = LinkedHashSet<Long>()
    var positions = false
    var status = false
    @Volatile var lastSent = 0L
    private var msgId = 0

    fun events(events: List<Pair<String, Any>>): String = gson.toJson(mapOf("C" to "d-${++msgId}",
        "M" to events.map { mapOf("H" to "etgHub", "M" to it.first, "A" to listOf(it.second)) }))

    fun send(text: String) = try { frame(1, text.toByteArray()) } catch (e: IOException) {}

    fun frame(op: Int, data: ByteArray) = synchronized(out) {
        val n = data.size
        val head = when {
            n < 126 -> byteArrayOf((0x80 or op).toByte(), n.toByte())
            n < 65536 -> byteArrayOf((0x80 or op).toByte(), 126, (n shr 8).toByte(), n.toByte())
            else -> byteArrayOf((0x80 or op).toByte(), 127, 0, 0, 0, 0, (n shr 24).toByte(), (n shr 16).toByte(), (n shr 8).toByte(), n.toByte())
        }
        out.write(head + data)
        out.flush()
        lastSent = System.currentTimeMillis()
    }
}

object EtgServer {
    private var server: ServerSocket? = null
    private var ticker: ScheduledExecutorService? = null
    private var acceptor: Thread? = null
    private val sockets = ConcurrentHashMap.newKeySet<Socket>()
    internal val hubs: MutableSet<Hub> = ConcurrentHashMap.newKeySet()
    @Volatile private var game = Game()

    val port: Int get() = server?.localPort ?: -1

    @JvmStatic @JvmOverloads @Synchronized
    fun start(port: Int = Integer.getInteger("etg.server.port", 27080)) {
        if (server != null) return
        val s = ServerSocket()
        s.reuseAddress = true
        s.bind(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port))
        server = s
        ticker = Executors.newSingleThreadScheduledExecutor { Thread(it, "etg-ticker").apply { isDaemon = true } }.apply {
            scheduleAtFixedRate({ try { withGame { tick(System.currentTimeMillis()) } } catch (e: Exception) { e.printStackTrace() } },
                500, 500, TimeUnit.MILLISECONDS)
        }
        acceptor = thread(isDaemon = true, name = "etg-accept") {
            while (!s.isClosed) try {
                val c = s.accept()
                sockets += c
                thread(isDaemon = true, name = "etg-conn") { try { c.use { serve(it) } } catch (e: IOException) {} finally { sockets -= c } }
            } catch (e: IOException) {}
        }
    }

    @JvmStatic @Synchronized
    fun stop() {
        server?.close()
        server = null
        acceptor?.join(2000) // the blocked accept() finishes closing the socket, so the port is free once it returns
        acceptor = null
        ticker?.shutdownNow()
        ticker = null
        sockets.forEach { try { it.close() } catch (e: IOException) {} }
    }

    // ---- for tests ----
    /** Forgets players, sessions, deals and the logs below (prices start anew). */
    fun reset() { game = Game() }
    val restRequests: List<Pair<String, JsonObject>> get() = withGame { restLog.toList() }
    fun lastRequest(endpoint: String): JsonObject? = withGame { restLog.lastOrNull { it.first == endpoint }?.second }
    val hubInvocations: List<Pair<String, JsonArray>> get() = withGame { hubLog.toList() }
    val fcmTokens: List<String> get() = withGame { fcmTokens.toList() }
    val sharedEvents: List<Int> get() = withGame { sharedEvents.toList() }
    val sessions: Set<String> get() = withGame { sessions.keys.toSet() }
    fun expireSession(sessionId: String) = withGame { sessions.remove(sessionId); Unit }
    fun expireAllSessions() = withGame { sessions.clear() }
    /** Makes SignUser answer HTTP 400 with [errorCode] until called again with null. */
    fun refuseSignUser(errorCode: Int?) = withGame { signUserRefusal = errorCode }
    var balance: Double get() = withGame { player.balance }
        set(value) = withGame { player.balance = value }
    /** While closed, prices stand still and no proposals are sent (keep-alives go on). */
    fun closeMarket(closed: Boolean) = withGame { marketClosed = closed }
    /** Moves [symbol]'s price by [factor] from the next tick on. */
    fun movePrice(symbol: String, factor: Double) = withGame { instrs.first { it.p.instrumentSymbol == symbol }.move(factor) }
    fun record(deals: Int, profitable: Int = 0, profit: Double = 0.0) = withGame { record(deals, profitable, profit) }
    fun useProposals() = withGame { useProposals() }
    val openDeals: List<Deal> get() = withGame { player.open.values.toList() }
    val closedDeals: List<Deal> get() = withGame { player.closed.toList() }
    /** Pushes the user status now (e.g. after setting [balance]), as the game does after each change. */
    fun pushStatus() = withGame { push(hubs, positions = false, status = true) }
    /** Refuses the next request to REST [endpoint] with the error [code] and [message]. */
    fun refuseNext(endpoint: String, code: Int, message: String) = withGame { refusals[endpoint] = code to message }

    /** Runs [block] under the game lock, then sends the hub messages it queued. */
    internal fun <T> withGame(block: Game.() -> T): T {
        val g = game
        val (r, out) = synchronized(g) { val r = g.block(); (r to g.outbox.toList()).also { g.outbox.clear() } }
        out.forEach { (h, text) -> h.send(text) }
        return r
    }

    private fun readHead(inp: InputStream): String? {
        val buf = ByteArrayOutputStream()
        while (true) {
            val c = inp.read()
            if (c < 0) return null
            buf.write(c)
            if (c == '\n'.code && buf.toString("ISO-8859-1").endsWith("\r\n\r\n")) return buf.toString("ISO-8859-1")
            if (buf.size() > 65536) return null
        }
    }

    private fun serve(sock: Socket) {
        val inp = BufferedInputStream(sock.getInputStream())
        val out = sock.getOutputStream()
        while (true) {
            val lines = (readHead(inp) ?: return).trimEnd().split("\r\n")
            val parts = lines[0].split(" ")
            if (parts.size < 2) return
            val headers = lines.drop(1).associate { it.substringBefore(':').trim().lowercase() to it.substringAfter(':').trim() }
            if (headers["expect"].equals("100-continue", true)) { out.write("HTTP/1.1 100 Continue\r\n\r\n".toByteArray()); out.flush() }
            // A request body is read only by Content-Length, so a chunked request body is not read
            // as a body, although an HTTP/1.1 server must accept chunked transfer coding.
            val body = String(inp.readNBytes(headers["content-length"]?.toInt() ?: 0), Charsets.UTF_8)
            val path = parts[1].substringBefore('?')
            val query = parts[1].substringAfter('?', "").split('&').filter { it.isNotEmpty() }.associate {
                URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
            }
            if (headers["upgrade"].equals("websocket", true) && (path.endsWith("/connect") || path.endsWith("/reconnect")))
                return websocket(inp, out, headers, query)
            val (code, type, text) = route(parts[0], path, query, body)
            val bytes = text.toByteArray()
            val reason = mapOf(200 to "OK", 400 to "Bad Request", 401 to "Unauthorized", 404 to "Not Found")[code] ?: "Error"
            out.write("HTTP/1.1 $code $reason\r\nContent-Type: $type; charset=utf-8\r\nContent-Length: ${bytes.size}\r\n\r\n".toByteArray() + bytes)
            out.flush()
            if (headers["connection"].equals("close", true)) return
        }
    }

    private fun route(method: String, path: String, q: Map<String, String>, body: String): Triple<Int, String, String> {
        val json = "application/json"
        fun html(code: Int, title: String, content: String) =
            Triple(code, "text/html", "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>$title</title></head>" +
                "<body><h1>$title</h1>$content</body></html>")
        val es = q["culture"]?.startsWith("es") == true
        return when {
            path.contains("/rest/etg/client/v1/") && method == "POST" -> {
                val (code, res) = try { withGame { rest(path.substringAfterLast('/'), gson.fromJson(body, JsonObject::class.java)!!) } }
                    catch (e: RuntimeException) { 400 to mapOf("error" to mapOf("errorMessage" to "Malformed request: $e", "errorType" to 1)) }
                Triple(code, json, gson.toJson(res))
            }
            path.endsWith("/negotiate") -> Triple(200, json, gson.toJson(mapOf("Url" to path.removeSuffix("/negotiate"),
                "ConnectionToken" to UUID.randomUUID().toString(), "ConnectionId" to UUID.randomUUID().toString(),
                "KeepAliveTimeout" to 20.0, "DisconnectTimeout" to 30.0, "ConnectionTimeout" to 110.0, "TryWebSockets" to true,
                "ProtocolVersion" to (q["clientProtocol"]?.takeIf { it in setOf("1.3", "1.4", "1.5") } ?: "1.3"),
                "TransportConnectTimeout" to 5.0, "LongPollDelay" to 0.0)))
            path.endsWith("/start") -> Triple(200, json, "{\"Response\":\"started\"}")
            path.endsWith("/ping") -> Triple(200, json, "{\"Response\":\"pong\"}")
            path.endsWith("/abort") -> Triple(200, json, "")
            path == "/policy" -> html(200, if (es) "Política de privacidad" else "Privacy policy",
                if (es) "<p>Este juego local guarda solo tus operaciones simuladas, en memoria.</p>"
                else "<p>This local game keeps only your simulated trades, in memory.</p>")
            path == "/trade-history" -> if (q["sessionId"] !in sessions) html(401, "Session expired", "<p>Please sign in again.</p>")
                else html(200, if (es) "Mis operaciones cerradas" else "My closed deals", "<table><tr><th>#</th><th>Instrument</th>" +
                    "<th>Direction</th><th>Risk</th><th>Payout</th><th>Profit</th></tr>" + closedDeals.joinToString("") {
                        "<tr><td>${it.optionDealId}</td><td>${it.instrumentSymbol}</td><td>${if (it.optionType.toInt() == 0) "Up" else "Down"}</td>" +
                            "<td>${it.openState.premiumAmount}</td><td>${it.closeState?.premiumAmount}</td><td>${it.profitAmount}</td></tr>"
                    } + "</table>")
            path == "/trusted-brokers" -> if (q["sessionId"] !in sessions) html(401, "Session expired", "<p>Please sign in again.</p>")
                else html(200, if (es) "Brókers de confianza" else "Trusted brokers",
                    "<ul><li>Local Broker One (demo)</li><li>Local Broker Two (demo)</li></ul>")
            path.startsWith("/share/") -> html(200, "Markets Game", "<p>Shared link ${path.substringAfterLast('/')}: play the local trading game.</p>")
            else -> Triple(404, "text/plain", "Not found")
        }
    }

    private fun websocket(inp: InputStream, out: OutputStream, headers: Map<String, String>, q: Map<String, String>) {
        val accept = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1")
            .digest((headers["sec-websocket-key"] + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").toByteArray()))
        // The upgrade is answered with 101 without checking that Sec-WebSocket-Key is present or
        // that Sec-WebSocket-Version is 13; RFC 6455 has a server refuse such a handshake with an
        // HTTP error instead. A missing key is hashed here as the text "null".
        out.write("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\nSec-WebSocket-Accept: $accept\r\n\r\n".toByteArray())
        out.flush()
        val h = Hub(q["sessionId"] ?: "", out)
        h.send("{\"C\":\"s-0\",\"S\":1,\"M\":[]}")
        hubs += h
        try {
            val msg = ByteArrayOutputStream()
            while (true) {
                val b0 = inp.read()
                val b1 = inp.read()
                if (b1 < 0) return
                var len = (b1 and 127).toLong()
                if (len == 126L) len = (inp.read() shl 8 or inp.read()).toLong()
                else if (len == 127L) len = (0 until 8).fold(0L) { a, _ -> a shl 8 or inp.read().toLong() }
                // An unmasked client frame is accepted here and unmasked with zeros, whereas RFC
                // 6455 requires a server to close the connection when a client frame is not
                // masked.
                val mask = if (b1 and 128 != 0) inp.readNBytes(4) else ByteArray(4)
                val data = inp.readNBytes(len.toInt())
                for (k in data.indices) data[k] = (data[k].toInt() xor mask[k and 3].toInt()).toByte()
                when (b0 and 15) {
                    0, 1 -> { msg.write(data); if (b0 and 128 != 0) { onHubMessage(h, msg.toString("UTF-8")); msg.reset() } }
                    8 -> { h.frame(8, data); return }
                    9 -> h.frame(10, data)
                }
            }
        } finally { hubs -= h }
    }

    private fun onHubMessage(h: Hub, text: String) {
        val j = try { gson.fromJson(text, JsonObject::class.java) } catch (e: RuntimeException) { null } ?: return
        val id = j.get("I")?.asString ?: return
        val m = j.get("M")?.asString ?: ""
        val args = j.get("A")?.takeIf { it.isJsonArray }?.asJsonArray ?: JsonArray()
        withGame {
            val res = try {
                invoke(h, m, args)?.let { mapOf("I" to id, "R" to it) } ?: mapOf("I" to id, "E" to "'$m' method could not be resolved.")
            } catch (e: RuntimeException) { mapOf("I" to id, "E" to "Invalid arguments for '$m': $e") }
            outbox.add(0, h to gson.toJson(res))
        }
    }
}

fun main() {
    EtgServer.start()
    println("EasyTradeGame stand-in server listening on 127.0.0.1:${EtgServer.port}")
    Thread.currentThread().join()
}
