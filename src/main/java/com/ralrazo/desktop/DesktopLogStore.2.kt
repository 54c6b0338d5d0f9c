package com.ralrazo.desktop

import dev.diagnostics.LogQuery
import dev.diagnostics.LogRecord

private fun LogRecord.matches(query: LogQuery): Boolean {
    // A null tag or filter tag matches every record; the time bound is inclusive.
    if (query.tag != null && tag != query.tag) return false
    if (query.filterTag != null && filterTag != query.filterTag) return false
    if (level !in query.levels) return false
    return timestamp >= query.sinceEpochMillis
}
