/*
 * Tests LogStreamServer on loopback. A plain HTTP reader gets a header line with the device code,
 * then the recent records oldest first, then records emitted on the live flow. Stopping calls the
 * withdraw function returned by advertise and sets the status to Off.
 */
package com.ralrazo.logger.stream

import dev.diagnostics.LogEvent
import dev.diagnostics.LogLevel
import dev.diagnostics.LogRecord
import dev.diagnostics.toRecord
import java.net.InetAddress
import java.net.URI
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.runBlocking

class LogStreamServerTest {
    @Test
    fun servesRecentThenLiveRecordsOnLoopback() {
        val live = MutableSharedFlow<LogRecord>()
        var withdrawn = false
        val server = LogStreamServer(
            recent = { listOf(LogEvent(LogLevel.INFO, "App", "second").toRecord(2), LogEvent(LogLevel.INFO, "App", "first").toRecord(1)) },
            live = live,
            deviceName = "Desk",
            deviceCode = "AB23",
            appName = "logs",
            calendarId = { 7L },
            advertise = { { withdrawn = true } },
            extraLines = emptyFlow(),
            preferredPort = 0,
            address = InetAddress.getByName("127.0.0.1"),
        )
        server.start()
        try {
            val port = (server.status.value as LogStreamStatus.Active).port
            val lines = URI("http://127.0.0.1:$port/").toURL().openStream().bufferedReader()
            assertTrue("AB23" in lines.readLine())
            assertTrue(lines.readLine().endsWith("INFO [App] first"))
            assertTrue(lines.readLine().endsWith("INFO [App] second"))
            // The reader subscribes once the recent records are out.
            while (live.subscriptionCount.value == 0) Thread.sleep(10)
            runBlocking { live.emit(LogEvent(LogLevel.ERROR, "Sync", "live one").toRecord(3)) }
            assertTrue(lines.readLine().endsWith("ERROR [Sync] live one"))
        } finally {
            server.stop()
        }
        assertTrue(withdrawn)
        assertEquals(LogStreamStatus.Off, server.status.value)
    }
}
