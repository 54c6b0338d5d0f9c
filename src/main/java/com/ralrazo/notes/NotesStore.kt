package com.ralrazo.notes

/** Where an event's notes are kept on this computer. */
interface NotesStore {
    fun read(eventId: String): String?

    fun write(eventId: String, text: String)

    /** The notes edited here since the last call, by event id. */
    fun changed(): Map<String, String>
}
