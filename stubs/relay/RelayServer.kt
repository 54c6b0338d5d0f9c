// Stand-in for the sync relay server: lanes of messages over HTTP, and the update feed line.
package stubs.relay

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.Base64

/**
 * A relay on 127.0.0.1:[port] (0 takes a free one). `POST /lanes/<lane>` appends the body and
 * answers its sequence number; `GET /lanes/<lane>?after=N` answers one line `<seq> <base64>` per
 * later message; `GET /app/latest` answers [latestVersion].
 */
class RelayServer(port: Int, private val latestVersion: String? = null) {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    private val lanes = mutableMapOf<String, MutableList<Pair<Long, ByteArray>>>()
    private var lastSeq = 0L

    val port: Int get() = server.address.port

    init {
        server.createContext("/lanes/") { exchange -> exchange.use { lane(it) } }
        server.createContext("/app/latest") { exchange ->
            exchange.use { answer(it, if (latestVersion == null) 404 else 200, latestVersion.orEmpty()) }
        }
    }

    fun start(): RelayServer = apply { server.start() }

    fun stop() = server.stop(0)

    private fun lane(exchange: HttpExchange) {
        val name = exchange.requestURI.path.removePrefix("/lanes/")
        when (exchange.requestMethod) {
            "POST" -> {
                val body = exchange.requestBody.readBytes()
                val seq = synchronized(lanes) { (++lastSeq).also { lanes.getOrPut(name) { mutableListOf() } += it to body } }
                answer(exchange, 200, seq.toString())
            }
            "GET" -> {
                val after = exchange.requestURI.query.orEmpty().substringAfter("after=", "0").toLongOrNull() ?: 0
                val lines = synchronized(lanes) {
                    lanes[name].orEmpty().filter { it.first > after }.map { (seq, body) ->
                        "$seq ${Base64.getEncoder().encodeToString(body)}\n"
                    }
                }
                answer(exchange, 200, lines.joinToString(""))
            }
            else -> answer(exchange, 405, "")
        }
    }

    private fun answer(exchange: HttpExchange, status: Int, text: String) {
        val bytes = text.encodeToByteArray()
        exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) exchange.responseBody.write(bytes)
    }
}

/** `relay <port> [latest app version]` — serves until stopped. */
fun main(args: Array<String>) {
    val relay = RelayServer(args.getOrNull(0)?.toInt() ?: 8787, args.getOrNull(1)).start()
    println("Relay listening on http://localhost:${relay.port}")
}
