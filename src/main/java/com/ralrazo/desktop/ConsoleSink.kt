/*
 * Prints each diagnostic event to stdout as one line, appending any throwable's stack trace on the
 * following lines.
 */
package com.ralrazo.desktop

import dev.diagnostics.DiagnosticSink
import dev.diagnostics.LogEvent

/** Mirrors diagnostics to stdout. */
object ConsoleSink : DiagnosticSink {
    override fun emit(event: LogEvent) {
        // With a filter tag, the location reads "tag/filterTag".
        val where = event.filterTag?.let { "${event.tag}/$it" } ?: event.tag
        val trace = event.throwable?.let { "\n" + it.stackTraceToString() } ?: ""
        println("${event.level.name} [$where] ${event.message}$trace")
    }
}
