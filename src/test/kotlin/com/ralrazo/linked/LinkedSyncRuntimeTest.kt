/*
 * Tests LinkedSyncRuntime against a local relay, with this test acting as the phone. The test
 * posts sealed SyncMessages to the down lane and reads the up lane to see what the computer sent.
 * Callbacks record the saved snapshot, the notes handed over, and stop or forget calls, so each
 * test can check what the runtime did after syncNow or start.
 */
package com.ralrazo.linked

import com.ralrazo.data.CalendarData
import com.ralrazo.data.CalendarEdit
import com.ralrazo.models.EventSeries
import com.ralrazo.sharing.crypto.CryptoProvider
import com.ralrazo.sharing.relay.RelayClient
import com.ralrazo.sharing.relay.sharingHttpClient
import com.ralrazo.sharing.sync.DeviceInfo
import com.ralrazo.sharing.sync.InMemoryLaneStore
import com.ralrazo.sharing.sync.SnapshotKeeper
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.datetime.LocalDate
import stubs.relay.RelayServer

class LinkedSyncRuntimeTest {
    private val relayServer = RelayServer(0).start()
    private val provider = CryptoProvider()
    private val relay = RelayClient(sharingHttpClient(), "http://127.0.0.1:${relayServer.port}")
    private val session = LinkedSession("desktop-x", "Phone", provider.random(32), "down", "up", provider.random(32), "unlock")
    /**
     * Holds whatever the runtime saves through snapshotKeeper, and load returns it.
     */
    private var kept: CalendarData? = null
    private val notesIn = mutableListOf<Map<String, String>>()
    private var stops = 0
    private var forgets = 0

    private val runtime = LinkedSyncRuntime(
        store = SessionStore().also { it.session = session },
        provider = provider,
        scope = CoroutineScope(Dispatchers.Default),
        http = sharingHttpClient(),
        // A new read position on each call, as the app builds it when the vault is not kept.
        laneStore = { key -> InMemoryLaneStore(key) },
        snapshotKeeper = object : SnapshotKeeper {
            override fun load() = kept
            override fun save(calendar: CalendarData) {
                kept = calendar
            }
        },
        deviceInfo = { DeviceInfo.ofDesktopApp("Calendite", "1.0", "Linux", true, 15, "desktop-x") },
        onStopSharing = { stops++ },
        onForgetThisComputer = { forgets++ },
        isFocused = { true },
        onFocused = { {} },
        onNotesChanged = { notesIn += it; if (it.isEmpty()) emptyMap() else mapOf("a" to "written here") },
        notesWindow = null,
        relayUrl = { "http://127.0.0.1:${relayServer.port}" },
    )

    @AfterTest
    fun stopRelay() {
        runtime.stop()
        relayServer.stop()
    }

    private fun phoneSends(message: SyncMessage) {
        // Sealed under the session's calendar key, as the phone does.
        relay.post("down", SyncMessage.seal(provider, session.calendarKey, message))
    }

    private fun computerSent(): List<SyncMessage> =
        relay.read("up", 0).map { assertNotNull(SyncMessage.open(provider, session.calendarKey, it.second)) }

    private fun event(id: String) = EventSeries(id, "Event $id", LocalDate(2025, 3, 1))

    @Test
    fun snapshotComesInAndEditsAndNotesGoOut() = runBlocking {
        val calendar = CalendarData(events = listOf(event("a")))
        phoneSends(SyncMessage.Snapshot(calendar, mapOf("a" to "from phone")))
        runtime.syncNow()
        // After one sync, the snapshot is the repository's calendar and is saved through the
        // keeper.
        assertEquals(calendar, runtime.repository.calendar.value)
        assertEquals(calendar, kept)
        assertNotNull(runtime.arrival.value)
        assertTrue(assertNotNull(runtime.settled.value).hasChanges())

        // A local save shows at once and later goes up as an Edits message.
        runtime.repository.edit(CalendarEdit.Save(event("b")))
        assertEquals(2, runtime.repository.calendar.value.events.size)
        runtime.syncNow()
        // The old snapshot is not handed over a second time; each sync asks for the notes edited here.
        assertEquals(listOf(mapOf("a" to "from phone"), emptyMap(), emptyMap()), notesIn)
        // The notes go up before the queued edits.
        assertEquals(
            listOf(SyncMessage.Notes(mapOf("a" to "written here")), SyncMessage.Edits(listOf(CalendarEdit.Save(event("b"))))),
            computerSent(),
        )
    }

    @Test
    fun aSnapshotIsAppliedOnceAcrossSyncs() = runBlocking {
        phoneSends(SyncMessage.Snapshot(CalendarData(events = listOf(event("a"))), emptyMap()))
        runtime.syncNow()
        val arrived = assertNotNull(runtime.arrival.value)
        // A short pause, so that a second application of the snapshot would give a different
        // arrival value.
        Thread.sleep(5)
        runtime.syncNow()
        assertEquals(arrived, runtime.arrival.value)
    }

    @Test
    fun aQuietSyncSettlesWithoutChanges() = runBlocking {
        assertNull(runtime.settled.value)
        runtime.syncNow()
        // Even with nothing on the lane, a sync sets settled, with no changes.
        assertFalse(assertNotNull(runtime.settled.value).hasChanges())
    }

    @Test
    fun startShowsTheKeptCalendarAndSaysHello() {
        kept = CalendarData(events = listOf(event("k")))
        // start shows the kept calendar at once and posts Hello later, so the test polls the up
        // lane for up to five seconds.
        runtime.start()
        assertEquals(kept, runtime.repository.calendar.value)
        val deadline = System.currentTimeMillis() + 5000
        while (computerSent().isEmpty() && System.currentTimeMillis() < deadline) Thread.sleep(50)
        assertEquals("desktop-x", (computerSent().single() as SyncMessage.Hello).info.installId)
    }

    @Test
    fun stopSharingAndForgetCallBackOnce() = runBlocking {
        phoneSends(SyncMessage.StopSharing)
        runtime.syncNow()
        assertEquals(1 to 0, stops to forgets)
        phoneSends(SyncMessage.Forget)
        runtime.syncNow()
        // A second sync after Forget must not call either callback again.
        runtime.syncNow()
        assertEquals(1 to 1, stops to forgets)
    }
}
