package com.ralrazo.logger.stream

import com.ralrazo.logger.viewer.asText
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import dev.diagnostics.LogRecord
import java.net.BindException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.runBlocking

/**
 * Streams this device's log records as plain text over HTTP: `GET /` sends a header line,
 * the [recent] records oldest first, then [live] records and [extraLines] as they come.
 * It listens on [preferredPort], or on another free port when that one is taken, at
 * [address] (null: every interface, so other devices on the network can read it).
 */
class LogStreamServer(
    private val recent: (Int) -> List<LogRecord>,
    private val live: Flow<LogRecord>,
    private val deviceName: String,
    private val deviceCode: String,
    private val appName: String,
    private val calendarId: () -> Long,
    private val advertise: (port: Int) -> () -> Unit,
    private val extraLines: Flow<String>,
    private val preferredPort: Int,
    private val address: InetAddress? = null,
) {
    private val _status = MutableStateFlow<LogStreamStatus>(LogStreamStatus.Off)
    val status: StateFlow<LogStreamStatus> get() = _status

    private var server: HttpServer? = null
    private var threads: ExecutorService? = null
    private var withdraw: () -> Unit = {}

    fun start() {
        if (server != null) return
        _status.value = LogStreamStatus.Starting
        try {
            val http = try {
                HttpServer.create(InetSocketAddress(address, preferredPort), 0)
            } catch (_: BindException) {
                HttpServer.create(InetSocketAddress(address, 0), 0)
            }
            // Each reader holds its thread for as long as it stays connected.
            val pool = Executors.newCachedThreadPool()
            http.executor = pool
            http.createContext("/", ::serve)
            http.start()
            server = http
            threads = pool
            val port = http.address.port
            withdraw = advertise(port)
            _status.value = LogStreamStatus.Active(port)
        } catch (e: Exception) {
            _status.value = LogStreamStatus.Failed(e.message ?: e.javaClass.simpleName)
        }
    }

    fun stop() {
        withdraw()
        withdraw = {}
        server?.stop(0)
        // Interrupting the readers' threads ends their streams.
        threads?.shutdownNow()
        server = null
        threads = null
        _status.value = LogStreamStatus.Off
    }

    private fun serve(exchange: HttpExchange) {
        exchange.responseHeaders.add("Content-Type", "text/plain; charset=utf-8")
        // Length 0: chunked, open-ended.
        exchange.sendResponseHeaders(200, 0)
        val out = exchange.responseBody.bufferedWriter()
        try {
            out.write("$appName · $deviceName · device $deviceCode · calendar ${calendarId()}\n")
            recent(RECENT).asReversed().forEach { out.write(it.asText() + "\n") }
            out.flush()
            runBlocking {
                merge(live.map { it.asText() }, extraLines).collect { line ->
                    out.write(line + "\n")
                    out.flush()
                }
            }
        } catch (_: Exception) {
            // The reader went away or the server stopped.
        } finally {
            exchange.close()
        }
    }

    private companion object {
        const val RECENT = 500
    }
}
