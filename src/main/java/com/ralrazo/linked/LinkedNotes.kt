package com.ralrazo.linked

import com.ralrazo.notes.AgreedNotes
import com.ralrazo.notes.DesktopNotesLocation
import com.ralrazo.notes.NotesStore
import com.ralrazo.notes.SealedNotes
import com.ralrazo.sharing.crypto.CryptoProvider
import java.io.File

/** This computer's notes, sealed in the vault or kept in a folder, and their sync with the phone. */
class LinkedNotes private constructor(
    private val notes: AgreedNotes,
    private val vault: ClientVault,
    /** The vault when a folder is set, else null: generated notes only go into a folder. */
    val windowVault: ClientVault?,
) {
    val store: NotesStore get() = notes

    /** The events the notes window has written a note for, also kept in the vault. */
    val generated: MutableSet<String> = vault.generated.toMutableSet()

    /**
     * Applies the phone's notes and returns the notes edited here since the last call, to send.
     * Where the note edited here differs from the phone's and is not empty, both are kept: the
     * phone's text first, then the one here under [BESIDE]; that note goes back to the phone.
     */
    fun sync(fromPhone: Map<String, String>): Map<String, String> = synchronized(this) {
        val toSend = notes.changed().toMutableMap()
        for ((id, phone) in fromPhone) {
            val here = toSend[id]
            val kept = if (here.isNullOrBlank() || here == phone) phone else "$phone\n\n$BESIDE\n\n$here"
            notes.accept(id, kept)
            if (kept == phone) toSend.remove(id) else toSend[id] = kept
        }
        // With a folder the vault keeps the agreed notes too, so after a restart only real
        // edits in the folder count as made here.
        if (windowVault != null) {
            for ((id, text) in fromPhone + toSend) if (vault.notes[id] != text) vault.saveNote(id, text)
        }
        toSend
    }

    companion object {
        /** The heading the note here is kept under when it differs from the phone's. */
        const val BESIDE = "## Note (this computer)"

        /**
         * The notes for [vault]'s computer: in [notesFolder] (or the folder at
         * [notesFolderForScanning]) when one is set, else sealed. The vault seals with its own
         * provider, so [provider] is not needed here.
         */
        @Suppress("UNUSED_PARAMETER")
        fun forClient(
            vault: ClientVault,
            provider: CryptoProvider,
            notesFolder: DesktopNotesLocation?,
            notesFolderForScanning: String?,
        ): LinkedNotes {
            val folder = notesFolder ?: notesFolderForScanning?.let { DesktopNotesLocation(File(it)) }
                ?: return LinkedNotes(SealedNotes(vault), vault, null)
            // The sealed notes move into the folder; a file already there that differs from its
            // sealed note counts as edited here (both are kept if the phone's differs too).
            val sealed = vault.notes
            folder.agree(sealed)
            for ((id, text) in sealed) if (folder.read(id) == null) folder.accept(id, text)
            return LinkedNotes(folder, vault, vault)
        }
    }
}
