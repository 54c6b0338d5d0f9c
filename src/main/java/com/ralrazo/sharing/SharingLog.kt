package com.ralrazo.sharing

import com.ralrazo.logger.TraceSources
import dev.diagnostics.Diagnostics
import dev.diagnostics.LogEvent
import dev.diagnostics.LogLevel

/** The sharing code's log, under the tag "Sharing"; its lines also go to the trace stream. */
object SharingLog {
    private const val TAG = "Sharing"

    fun w(message: String) = log(LogLevel.WARNING, message)

    private fun log(level: LogLevel, message: String, error: Throwable? = null) {
        Diagnostics.log(LogEvent(level, TAG, message, throwable = error))
        TraceSources.trace("${level.name} [$TAG] $message")
    }
}
