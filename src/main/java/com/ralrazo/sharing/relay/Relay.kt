package com.ralrazo.sharing.relay

import java.io.IOException
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import java.util.Base64

/** Which sync relay this computer talks to. */
object SyncServerChoice {
    /** The `calendite.relay` system property, else the relay on this machine. */
    fun defaultRelayUrl(): String =
        System.getProperty("calendite.relay")?.takeIf { it.isNotBlank() } ?: "http://localhost:8787"
}

/** The HTTP client every sharing call uses. */
fun sharingHttpClient(): HttpClient = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build()

/**
 * The relay's lanes: `POST /lanes/<lane>` appends a message and answers its sequence number;
 * `GET /lanes/<lane>?after=N` answers one line `<seq> <base64>` per later message.
 */
class RelayClient(private val http: HttpClient, private val url: String) {
    /** Appends [bytes] to [lane]; its sequence number. */
    fun post(lane: String, bytes: ByteArray): Long {
        val request = HttpRequest.newBuilder(URI("${url.trimEnd('/')}/lanes/$lane"))
            .POST(HttpRequest.BodyPublishers.ofByteArray(bytes)).build()
        return send(request).trim().toLong()
    }

    /** The messages of [lane] after sequence number [after], oldest first. */
    fun read(lane: String, after: Long): List<Pair<Long, ByteArray>> {
        val request = HttpRequest.newBuilder(URI("${url.trimEnd('/')}/lanes/$lane?after=$after")).GET().build()
        return send(request).lineSequence().filter { it.isNotBlank() }.map { line ->
            val (seq, body) = line.split(' ', limit = 2)
            seq.toLong() to Base64.getDecoder().decode(body)
        }.toList()
    }

    private fun send(request: HttpRequest): String {
        val response = http.send(request, HttpResponse.BodyHandlers.ofString())
        if (response.statusCode() != 200) throw IOException("The relay answered ${response.statusCode()}")
        return response.body()
    }
}
