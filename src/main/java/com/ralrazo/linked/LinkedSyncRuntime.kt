package com.ralrazo.linked

import com.ralrazo.data.CalendarEdit
import com.ralrazo.data.EventRepository
import com.ralrazo.data.MemoryEventRepository
import com.ralrazo.data.apply
import com.ralrazo.sharing.SharingLog
import com.ralrazo.sharing.crypto.CryptoProvider
import com.ralrazo.sharing.relay.RelayClient
import com.ralrazo.sharing.relay.SyncServerChoice
import com.ralrazo.sharing.sync.DeviceInfo
import com.ralrazo.sharing.sync.LaneStore
import com.ralrazo.sharing.sync.SnapshotKeeper
import java.net.http.HttpClient
import kotlin.coroutines.cancellation.CancellationException
import kotlin.time.Clock
import kotlin.time.Duration.Companion.seconds
import kotlin.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.todayIn

/** How far sync has come: [arrivals] calendars have arrived from the phone. */
data class SyncSettled(val arrivals: Int = 0) {
    fun hasChanges(): Boolean = arrivals > 0
}

/**
 * Keeps this computer's calendar in step with the phone over the relay: the phone's snapshots
 * come in on `downLane`, edits and notes made here go out on `upLane`.
 */
class LinkedSyncRuntime(
    private val store: SessionStore,
    private val provider: CryptoProvider,
    private val scope: CoroutineScope,
    private val http: HttpClient,
    private val laneStore: (String) -> LaneStore,
    private val snapshotKeeper: SnapshotKeeper?,
    private val deviceInfo: () -> DeviceInfo,
    private val onStopSharing: () -> Unit,
    private val onForgetThisComputer: () -> Unit,
    private val isFocused: () -> Boolean,
    private val onFocused: (onReturn: () -> Unit) -> (() -> Unit),
    private val onNotesChanged: (Map<String, String>) -> Map<String, String>,
    private val notesWindow: (suspend (EventRepository, LocalDate) -> Unit)?,
    private val relayUrl: () -> String = SyncServerChoice::defaultRelayUrl,
) {
    /** The phone's calendar; edits apply at once and wait in the queue for the next sync. */
    inner class Repository : MemoryEventRepository() {
        override fun edit(edit: CalendarEdit) {
            super.edit(edit)
            synchronized(outbox) { pendingEdits += edit }
        }

        /** Sends the notes edited here now. */
        fun checkNotes() {
            queueNotes(onNotesChanged(emptyMap()))
            scope.launch { syncNow() }
        }
    }

    val repository = Repository()

    /** This computer's own items, never sent to the phone. */
    val local = MemoryEventRepository()

    private val settledState = MutableStateFlow<SyncSettled?>(null)
    /** Null until a sync has first read the phone's lane, with or without changes. */
    val settled: StateFlow<SyncSettled?> get() = settledState

    private val arrivalState = MutableStateFlow<Instant?>(null)
    val arrival: StateFlow<Instant?> get() = arrivalState

    private val outbox = Any()
    private var hello: DeviceInfo? = null
    private val pendingEdits = mutableListOf<CalendarEdit>()
    private val pendingNotes = mutableMapOf<String, String>()

    private val mutex = Mutex()
    private val wake = Channel<Unit>(Channel.CONFLATED)
    // Each lane's read position is asked for once and kept while the runtime lives.
    private val lanes = mutableMapOf<String, LaneStore>()
    private var job: Job? = null
    private var stopListening: (() -> Unit)? = null

    /** Shows the kept snapshot, says Hello and syncs on a timer: often while focused, at once on return. */
    fun start() {
        if (job != null) return
        snapshotKeeper?.load()?.let(repository::replace)
        synchronized(outbox) { hello = deviceInfo() }
        stopListening = onFocused { wake.trySend(Unit) }
        job = scope.launch {
            while (true) {
                syncNow()
                withTimeoutOrNull(if (isFocused()) 5.seconds else 60.seconds) { wake.receive() }
            }
        }
    }

    fun stop() {
        job?.cancel()
        stopListening?.invoke()
        stopListening = null
    }

    /** Applies what the phone sent since the cursor, sends what waits here and the notes edited here, then runs the notes window. */
    suspend fun syncNow(): Unit = mutex.withLock {
        val session = store.session ?: return
        try {
            if (!receive(session)) return
            settledState.compareAndSet(null, SyncSettled())
            // Notes edited here (in the editor or in the notes folder) go out with each sync.
            queueNotes(onNotesChanged(emptyMap()))
            sendAll(session)
            notesWindow?.invoke(repository, Clock.System.todayIn(TimeZone.currentSystemDefault()))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Left for the next tick; what waits to be sent stays queued.
            SharingLog.w("Sync failed: $e")
        }
    }

    /** Applies the new messages on `downLane`; false once the session has ended. */
    private suspend fun receive(session: LinkedSession): Boolean {
        val lane = lanes.getOrPut(session.downLane) { laneStore(session.downLane) }
        val messages = withContext(Dispatchers.IO) { RelayClient(http, relayUrl()).read(session.downLane, lane.cursor) }
        for ((seq, bytes) in messages) {
            val message = SyncMessage.open(provider, session.calendarKey, bytes)
            // The kept cursor moves first, so no message is applied twice, not even one that ends the session.
            lane.cursor = seq
            when (message) {
                is SyncMessage.Snapshot -> arrive(message)
                SyncMessage.StopSharing -> {
                    onStopSharing()
                    return false
                }
                SyncMessage.Forget -> {
                    onForgetThisComputer()
                    return false
                }
                null -> SharingLog.w("Skipped a sync message that did not open")
                else -> {}
            }
        }
        return true
    }

    private fun arrive(snapshot: SyncMessage.Snapshot) {
        // Edits not yet sent stay visible over the phone's older calendar.
        val edits = synchronized(outbox) { pendingEdits.toList() }
        repository.replace(edits.fold(snapshot.calendar) { calendar, edit -> calendar.apply(edit) })
        snapshotKeeper?.save(snapshot.calendar)
        queueNotes(onNotesChanged(snapshot.notes))
        arrivalState.value = Clock.System.now()
        settledState.value = SyncSettled((settledState.value?.arrivals ?: 0) + 1)
    }

    private fun queueNotes(notes: Map<String, String>) {
        synchronized(outbox) { pendingNotes += notes }
    }

    /** Posts the Hello, edits and notes waiting here; each leaves the queue only once posted. */
    private suspend fun sendAll(session: LinkedSession) = withContext(Dispatchers.IO) {
        val relay = RelayClient(http, relayUrl())
        fun post(message: SyncMessage) {
            relay.post(session.upLane, SyncMessage.seal(provider, session.calendarKey, message))
        }
        synchronized(outbox) { hello }?.let { info ->
            post(SyncMessage.Hello(info))
            synchronized(outbox) { hello = null }
        }
        val edits = synchronized(outbox) { pendingEdits.toList() }
        if (edits.isNotEmpty()) {
            post(SyncMessage.Edits(edits))
            synchronized(outbox) { pendingEdits.subList(0, edits.size).clear() }
        }
        val notes = synchronized(outbox) { pendingNotes.toMap() }
        if (notes.isNotEmpty()) {
            post(SyncMessage.Notes(notes))
            synchronized(outbox) { notes.forEach { (id, text) -> pendingNotes.remove(id, text) } }
        }
    }
}
