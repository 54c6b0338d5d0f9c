package com.ralrazo.linked

import dev.diagnostics.Diagnostics
import dev.diagnostics.LogEvent
import dev.diagnostics.LogLevel
import java.lang.management.ManagementFactory

/** Logs the moments of the client's start-up with the time since the process began. */
object ClientTimeline {
    fun mark(label: String) {
        val since = System.currentTimeMillis() - ManagementFactory.getRuntimeMXBean().startTime
        Diagnostics.log(LogEvent(LogLevel.INFO, "Timeline", "$label at $since ms"))
    }
}
