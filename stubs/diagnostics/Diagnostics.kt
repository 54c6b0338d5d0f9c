// Stands in for the outside logging library (dev.diagnostics): its sinks and the one logging entry point.
package dev.diagnostics

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.launch

/** Receives every logged event. */
interface DiagnosticSink {
    fun emit(event: LogEvent)
}

/**
 * Hands events to [store] on its own coroutine, in order, so logging never waits on the store;
 * each stored record then goes out on [liveRecords]. A failed insert goes to [onError].
 */
class QueueingSink(private val store: LogStore, private val onError: (Throwable) -> Unit) : DiagnosticSink {
    private val queue = Channel<LogEvent>(Channel.UNLIMITED)
    // Slow collectors lose the oldest live records rather than holding up the store.
    private val live = MutableSharedFlow<LogRecord>(extraBufferCapacity = 256, onBufferOverflow = BufferOverflow.DROP_OLDEST)

    val liveRecords: SharedFlow<LogRecord> get() = live

    init {
        CoroutineScope(SupervisorJob() + Dispatchers.Default).launch {
            for (event in queue) {
                runCatching { store.insert(event) }
                    .onSuccess { id -> live.emit(event.toRecord(id)) }
                    .onFailure(onError)
            }
        }
    }

    override fun emit(event: LogEvent) {
        queue.trySend(event)
    }
}

/** The one place app code logs through; events go to the installed sinks. */
object Diagnostics {
    @Volatile
    private var sinks: List<DiagnosticSink> = emptyList()

    /** Replaces the sinks; until this is called, events go nowhere. */
    fun install(vararg sinks: DiagnosticSink) {
        this.sinks = sinks.toList()
    }

    fun log(event: LogEvent) {
        sinks.forEach { it.emit(event) }
    }
}
