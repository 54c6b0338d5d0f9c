package com.ralrazo.notes

import com.ralrazo.linked.ClientVault
import java.util.concurrent.ConcurrentHashMap

/**
 * A NotesStore that finds the edits made here by comparing its notes with the texts last agreed
 * with the phone (received from it, or already handed over to be sent).
 */
abstract class AgreedNotes : NotesStore {
    private val agreed = HashMap<String, String>()

    /** Every note held here, by event id. */
    protected abstract fun all(): Map<String, String>

    /** Takes [notes] as agreed, without writing them: only texts that differ count as edits. */
    fun agree(notes: Map<String, String>) = synchronized(agreed) { agreed.putAll(notes) }

    /** Writes [text] as agreed with the phone, so it does not count as an edit made here. */
    fun accept(eventId: String, text: String) = synchronized(agreed) {
        if (read(eventId) != text) write(eventId, text)
        agreed[eventId] = text
    }

    override fun changed(): Map<String, String> = synchronized(agreed) {
        // What is returned is about to be sent, so it is agreed from now on.
        all().filter { (id, text) -> agreed[id] != text }.also(agreed::putAll)
    }
}

/** Notes sealed in the vault while it is unlocked, kept in memory otherwise. */
class SealedNotes(private val vault: ClientVault) : AgreedNotes() {
    private val memory = ConcurrentHashMap<String, String>()

    init {
        // The vault's notes were agreed before this run; only later edits are sent.
        agree(all())
    }

    override fun all(): Map<String, String> = if (vault.isUnlocked) vault.notes else memory

    override fun read(eventId: String): String? = all()[eventId]

    override fun write(eventId: String, text: String) {
        if (vault.isUnlocked) vault.saveNote(eventId, text) else memory[eventId] = text
    }
}
