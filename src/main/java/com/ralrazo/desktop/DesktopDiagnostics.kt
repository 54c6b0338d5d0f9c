package com.ralrazo.desktop

import dev.diagnostics.Diagnostics
import dev.diagnostics.LogRecord
import dev.diagnostics.QueueingSink
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow

object DesktopDiagnostics {

    val store = DesktopLogStore()

    /** Source of live records; while it is null, [liveRecords] stays silent. */
    private var queueingSink: QueueingSink? = null

    /**
     * The sink is read on every access, so a new read picks up a sink set later, while a running
     * collector keeps its old flow.
     */
    val liveRecords: SharedFlow<LogRecord>
        get() = queueingSink?.liveRecords ?: noRecords

    /**
     * Has no replay and nothing emits to it, so a collector only waits.
     */
    private val noRecords = MutableSharedFlow<LogRecord>(replay = 0)

    /** Sends app logs to the console and, through a [QueueingSink], into [store]. */
    fun install() {
        val sink = QueueingSink(store, onError = ::reportDroppedRecord)
        queueingSink = sink
        Diagnostics.install(ConsoleSink, sink)
    }

    private fun reportDroppedRecord(error: Throwable) {
        System.err.println("Calendite: could not keep a log record: " + error.message)
    }
}
