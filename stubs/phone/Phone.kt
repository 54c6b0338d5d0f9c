// Stands in for the user's phone, a device: it holds the calendar and links, syncs and unlocks the computer.
package stubs.phone

import com.ralrazo.data.CalendarData
import com.ralrazo.data.apply
import com.ralrazo.linked.LinkCodes
import com.ralrazo.linked.LinkedSession
import com.ralrazo.linked.SyncMessage
import com.ralrazo.linked.UnlockMessage
import com.ralrazo.linked.sixDigits
import com.ralrazo.models.EventSeries
import com.ralrazo.models.OccurrenceKey
import com.ralrazo.sharing.crypto.CryptoProvider
import com.ralrazo.sharing.eventlink.EventShareLink
import com.ralrazo.sharing.relay.RelayClient
import com.ralrazo.sharing.relay.sharingHttpClient
import java.io.File
import kotlin.concurrent.thread
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalTime
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/** What the phone keeps in its state file. */
@Serializable
private data class PhoneState(
    val session: LinkedSession? = null,
    val calendar: CalendarData = CalendarData(),
    val notes: Map<String, String> = emptyMap(),
    /** The last message read on the session's up lane. */
    val upCursor: Long = 0,
)

private val json = Json { ignoreUnknownKeys = true }

/** The phone: its calendar and session in [file], talking to the relay at [url]. */
private class Phone(url: String, private val file: File) {
    private val provider = CryptoProvider()
    private val relay = RelayClient(sharingHttpClient(), url)
    private var state = if (file.exists()) json.decodeFromString(PhoneState.serializer(), file.readText()) else PhoneState()

    /** Runs one command line and prints its answer. */
    @Synchronized
    fun command(line: String) {
        val words = line.trim().split(Regex("\\s+"), limit = 4)
        when (words[0]) {
            "" -> {}
            "link" -> link(words[1].uppercase())
            "add" -> add(LocalDate.parse(words[1]), words[2], words.drop(3).joinToString(" "))
            "list" -> list()
            "share" -> event(words[1])?.let { println("calendite://invite#" + EventShareLink(it, "phone").fragment()) }
            "note" -> event(words[1])?.let { change(state.copy(notes = state.notes + (it.id to words.drop(2).joinToString(" ")))) }
            "complete" -> event(words[1])?.let {
                change(state.copy(calendar = state.calendar.copy(completed = state.calendar.completed + OccurrenceKey(it.id, LocalDate.parse(words[2])))))
            }
            "approve" -> approve()
            "unlink" -> send(SyncMessage.StopSharing)
            "forget" -> send(SyncMessage.Forget)
            else -> println("Commands: link <code>, add <yyyy-mm-dd> <hh:mm|all-day> <title>, list, share <id>, note <id> <text>, complete <id> <yyyy-mm-dd>, approve, unlink, forget")
        }
    }

    /** Offers a new session on the code's lane, prints the six digits, and sends the calendar. */
    private fun link(code: String) {
        val session = LinkedSession(
            phoneName = "Phone",
            calendarKey = provider.random(32),
            downLane = LinkCodes.hex(provider.random(16)),
            upLane = LinkCodes.hex(provider.random(16)),
            unlockKey = provider.random(32),
            unlockLane = LinkCodes.hex(provider.random(16)),
        )
        val offer = provider.seal(LinkCodes.key(provider, code), json.encodeToString(LinkedSession.serializer(), session).encodeToByteArray())
        relay.post(LinkCodes.lane(provider, code), offer)
        println("Six digits: ${sixDigits(provider, offer)}")
        change(state.copy(session = session, upCursor = 0))
    }

    private fun add(date: LocalDate, time: String, title: String) {
        val id = LinkCodes.hex(provider.random(4))
        val event = if (time == "all-day") {
            EventSeries(id, title, date, allDay = true)
        } else {
            EventSeries(id, title, date, LocalTime.parse(time))
        }
        change(state.copy(calendar = state.calendar.copy(events = state.calendar.events + event)))
        println("Added $id")
    }

    private fun list() {
        for (e in state.calendar.events.sortedBy { it.date }) {
            val done = state.calendar.completed.filter { it.eventId == e.id }.joinToString("") { " done ${it.date}" }
            val note = state.notes[e.id]?.let { " note: ${it.replace("\n", " / ")}" }.orEmpty()
            println("${e.id}  ${e.date}  ${if (e.allDay) "all-day" else e.time}  ${e.title}$done$note")
        }
    }

    private fun event(id: String): EventSeries? =
        state.calendar.events.find { it.id == id } ?: null.also { println("No event $id") }

    /** Answers the newest unlock request with the unlock key, sealed to the requesting key. */
    private fun approve() {
        val session = state.session ?: return println("Not linked")
        val request = relay.read(session.unlockLane, 0).mapNotNull { (_, bytes) ->
            runCatching { json.decodeFromString(UnlockMessage.serializer(), bytes.decodeToString()) }.getOrNull()
        }.filterIsInstance<UnlockMessage.Request>().lastOrNull() ?: return println("No unlock request")
        println("Six digits: ${sixDigits(provider, request.publicKey)}")
        val pair = provider.keyPair()
        val reply = UnlockMessage.Reply(pair.public.encoded, provider.seal(provider.agree(pair.private, request.publicKey), session.unlockKey))
        relay.post(session.unlockLane, json.encodeToString(UnlockMessage.serializer(), reply).encodeToByteArray())
    }

    /** Applies the computer's messages on the up lane; a changed calendar or notes go back as a snapshot. */
    @Synchronized
    fun poll() {
        val session = state.session ?: return
        var next = state
        for ((seq, bytes) in relay.read(session.upLane, state.upCursor)) {
            next = when (val message = SyncMessage.open(provider, session.calendarKey, bytes)) {
                is SyncMessage.Edits -> next.copy(calendar = message.edits.fold(next.calendar) { c, edit -> c.apply(edit) })
                is SyncMessage.Notes -> next.copy(notes = next.notes + message.notes)
                is SyncMessage.Hello -> next.also { println("Hello: ${describe(message)}") }
                else -> next
            }.copy(upCursor = seq)
        }
        if (next.calendar != state.calendar || next.notes != state.notes) change(next) else if (next != state) save(next)
    }

    private fun describe(hello: SyncMessage.Hello): String = with(hello.info) {
        "$appName ${appVersion ?: "(developer build)"} on $platform, keys ${if (keysAreSealedToDisk) "sealed to disk" else "in memory only"}, " +
            "auto-lock ${autoLockMinutes?.let { "after $it minutes" } ?: "none"}, install $installId"
    }

    /** Saves [next] and sends it to the computer. */
    private fun change(next: PhoneState) {
        save(next)
        send(SyncMessage.Snapshot(next.calendar, next.notes))
    }

    private fun save(next: PhoneState) {
        state = next
        file.writeText(json.encodeToString(PhoneState.serializer(), next))
    }

    private fun send(message: SyncMessage) {
        val session = state.session ?: return println("Not linked")
        relay.post(session.downLane, SyncMessage.seal(provider, session.calendarKey, message))
    }
}

/** `phone <relay url> <state file>`: commands from standard input, sync in the background. */
fun main(args: Array<String>) {
    val phone = Phone(args[0], File(args[1]))
    thread(isDaemon = true) {
        while (true) {
            runCatching { phone.poll() }.onFailure { println("Sync failed: $it") }
            Thread.sleep(1000)
        }
    }
    for (line in generateSequence(::readLine)) {
        runCatching { phone.command(line) }.onFailure { println("Failed: $it") }
    }
}
