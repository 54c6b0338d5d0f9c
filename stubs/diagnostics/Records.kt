// Stands in for the outside logging library (dev.diagnostics): its record types and store interface.
package dev.diagnostics

/** How serious a log line is, least first. */
enum class LogLevel { DEBUG, INFO, WARNING, ERROR }

/** One thing the app logged, before any store has given it an id. */
data class LogEvent(
    val level: LogLevel,
    val tag: String,
    val message: String,
    val filterTag: String? = null,
    val throwable: Throwable? = null,
    val timestamp: Long = System.currentTimeMillis(),
)

/** A stored [LogEvent]; [trace] is the throwable's stack trace, if there was one. */
data class LogRecord(
    val id: Long,
    val timestamp: Long,
    val level: LogLevel,
    val tag: String,
    val filterTag: String?,
    val message: String,
    val trace: String?,
)

/** The record a store keeps for this event under [id]. */
fun LogEvent.toRecord(id: Long): LogRecord =
    LogRecord(id, timestamp, level, tag, filterTag, message, throwable?.stackTraceToString())

/** Which records to show; a null tag or filter tag matches any. */
data class LogQuery(
    val tag: String? = null,
    val filterTag: String? = null,
    val levels: Set<LogLevel> = LogLevel.entries.toSet(),
    val sinceEpochMillis: Long = 0,
)

/** Where records are kept. */
interface LogStore {
    /** Keeps [event] and returns its record's id. */
    suspend fun insert(event: LogEvent): Long
    suspend fun deleteOlderThan(cutoffEpochMillis: Long)
}
