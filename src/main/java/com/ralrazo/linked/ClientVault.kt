package com.ralrazo.linked

import com.ralrazo.data.CalendarData
import com.ralrazo.sharing.crypto.CryptoProvider
import com.ralrazo.sharing.sync.LaneStore
import com.ralrazo.sharing.sync.SnapshotKeeper
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.Base64
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/** The vault file: the unlock lane in the clear, everything else sealed with the unlock key. */
@Serializable
private class VaultFile(val unlockLane: String, val sealed: String)

/** What the vault keeps sealed. */
@Serializable
private data class VaultContents(
    val session: LinkedSession,
    val lanes: Map<String, Long> = emptyMap(),
    val snapshot: CalendarData? = null,
    val notes: Map<String, String> = emptyMap(),
    val generated: Set<String> = emptySet(),
)

/**
 * This computer's sealed identity on disk. Only the phone holds the key that opens it, so the
 * session, lane cursors, kept snapshot and notes are readable only while it is unlocked.
 */
class ClientVault(
    private val file: File,
    private val store: SessionStore,
    private val provider: CryptoProvider,
) {
    private var unlockKey: ByteArray? = null

    @Volatile
    private var contents: VaultContents? = null

    val exists: Boolean get() = file.exists()

    val isUnlocked: Boolean get() = contents != null

    /** The lane an unlock request goes to, readable while locked; null without a vault. */
    val unlockLane: String? get() = runCatching { readFile().unlockLane }.getOrNull()

    /** This computer's id in the current session; throws when there is none. */
    val deviceId: String get() = checkNotNull(store.session?.deviceId) { "No session on this computer" }

    /** Writes a new vault for [session] and stays unlocked. */
    fun create(session: LinkedSession) = synchronized(this) {
        unlockKey = session.unlockKey
        contents = VaultContents(session)
        store.session = session
        write()
    }

    /** Opens the vault with [key] and fills the session store; false when the key does not open it. */
    fun unlock(key: ByteArray): Boolean = synchronized(this) {
        val opened = runCatching { provider.open(key, Base64.getDecoder().decode(readFile().sealed)) }.getOrNull()
            ?: return false
        val read = json.decodeFromString(VaultContents.serializer(), opened.decodeToString())
        unlockKey = key
        contents = read
        store.session = read.session
        true
    }

    /** Drops the key and the session; the file stays for the next unlock. */
    fun lock() = synchronized(this) {
        unlockKey = null
        contents = null
        store.clear()
    }

    /** Locks and deletes the vault, sealed notes and all. */
    fun forget() {
        lock()
        file.delete()
    }

    /** The cursor of [key]'s lane, kept in the vault. */
    fun laneStore(key: String): LaneStore = object : LaneStore {
        override var cursor: Long
            get() = contents?.lanes?.get(key) ?: 0
            set(value) = change { copy(lanes = lanes + (key to value)) }
    }

    /** Keeps the last calendar that arrived in the vault. */
    fun snapshotKeeper(): SnapshotKeeper = object : SnapshotKeeper {
        override fun load(): CalendarData? = contents?.snapshot

        override fun save(calendar: CalendarData) = change { copy(snapshot = calendar) }
    }

    /** The sealed notes by event id; empty while locked. */
    val notes: Map<String, String> get() = contents?.notes.orEmpty()

    fun saveNote(eventId: String, text: String) = change { copy(notes = notes + (eventId to text)) }

    /** The events the notes window has written a note for. */
    val generated: Set<String> get() = contents?.generated.orEmpty()

    fun markGenerated(eventId: String) = change { copy(generated = generated + eventId) }

    /** Applies [update] and saves; nothing happens while locked. */
    private fun change(update: VaultContents.() -> VaultContents) {
        synchronized(this) {
            val current = contents ?: return
            contents = current.update()
            write()
        }
    }

    private fun write() {
        val key = unlockKey ?: return
        val current = contents ?: return
        val sealed = provider.seal(key, json.encodeToString(VaultContents.serializer(), current).encodeToByteArray())
        val text = json.encodeToString(
            VaultFile.serializer(),
            VaultFile(current.session.unlockLane, Base64.getEncoder().encodeToString(sealed)),
        )
        file.parentFile?.mkdirs()
        // Written beside and moved over, so a crash never leaves half a vault.
        val temp = File(file.path + ".tmp")
        temp.writeText(text)
        Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING)
    }

    private fun readFile(): VaultFile = json.decodeFromString(VaultFile.serializer(), file.readText())

    private companion object {
        val json = Json { ignoreUnknownKeys = true }
    }
}
