package com.ralrazo.desktop

import dev.diagnostics.LogEvent
import dev.diagnostics.LogQuery
import dev.diagnostics.LogRecord
import dev.diagnostics.LogStore
import dev.diagnostics.toRecord
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map

/**
 * In-memory log store.
 *
 * Keeps at most [capacity] records, newest first, and exposes them as a
 * [StateFlow] filtered on demand. Nothing is written to disk.
 */
class DesktopLogStore(
    private val capacity: Int = DEFAULT_CAPACITY,
) : LogStore {

    private var nextId: Long = 1L
    private val _records = MutableStateFlow<List<LogRecord>>(emptyList())
    val records: StateFlow<List<LogRecord>> get() = _records

    /**
     * The lock keeps id assignment and the list swap together, so concurrent inserts never drop a
     * record.
     */
    override suspend fun insert(event: LogEvent): Long = synchronized(this) {
        // Ids keep counting after clear.
        val id = nextId++
        val record = event.toRecord(id)
        // Newest first
        _records.value = (listOf(record) + _records.value).take(capacity)
        record.id
    }

    override suspend fun deleteOlderThan(cutoffEpochMillis: Long) {
        // No persistence -> nothing to prune; the capacity cap bounds the list.
    }

    fun observe(query: LogQuery): Flow<List<LogRecord>> =
        _records.map { records -> records.filter { it.matches(query) } }

    /**
     * The list is newest first, so this returns the latest limit records.
     */
    fun recent(limit: Int): List<LogRecord> = _records.value.take(limit)

    fun filterTags(): List<String> =
        _records.value.mapNotNull { it.filterTag }.distinct()

    fun clear() = synchronized(this) { _records.value = emptyList() }

    companion object {
        const val DEFAULT_CAPACITY = 5_000
    }
}

private fun LogRecord.matches(query: LogQuery): Boolean {
    // A null tag or filter tag matches every record; the time bound is inclusive.
    if (query.tag != null && tag != query.tag) return false
    if (query.filterTag != null && filterTag != query.filterTag) return false
    if (level !in query.levels) return false
    return timestamp >= query.sinceEpochMillis
}
