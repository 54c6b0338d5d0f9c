package com.ralrazo.logger.viewer

import androidx.compose.runtime.staticCompositionLocalOf
import com.ralrazo.logger.stream.LogStreamStatus
import dev.diagnostics.LogQuery
import dev.diagnostics.LogRecord
import java.time.Instant
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

/** What the logs screen needs from the platform it runs on. */
interface LogsViewerHost {
    fun observe(query: LogQuery): Flow<List<LogRecord>>
    suspend fun knownFilterTags(): List<String>
    suspend fun clearAll()
    fun shareText(text: String)
    fun requestLandscape(wanted: Boolean)
    val logStreamStatus: StateFlow<LogStreamStatus>
    fun setLogStreaming(enabled: Boolean)
    val logStreamDeviceCode: String
}

/** The host the logs screen reads; null where the platform shows no logs screen. */
val LocalLogsViewerHost = staticCompositionLocalOf<LogsViewerHost?> { null }

/** The record as one line of text (plus its stack trace), as the screen copies it and the stream sends it. */
fun LogRecord.asText(): String {
    val where = filterTag?.let { "$tag/$it" } ?: tag
    return "${Instant.ofEpochMilli(timestamp)} ${level.name} [$where] $message" + (trace?.let { "\n$it" } ?: "")
}
