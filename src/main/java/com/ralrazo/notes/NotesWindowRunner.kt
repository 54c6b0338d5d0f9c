package com.ralrazo.notes

import com.ralrazo.data.EventRepository
import com.ralrazo.linked.ClientVault
import com.ralrazo.models.occurrences
import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.LocalDate
import kotlinx.datetime.plus

/**
 * Writes a note from the template for each event of the coming week that has none, once per
 * event: an event in [generated] never gets another, even when its note was deleted.
 */
class NotesWindowRunner(
    private val events: EventRepository,
    private val store: NotesStore,
    private val vault: ClientVault,
    private val generated: MutableSet<String>,
    private val renderer: TemplateRenderer,
) {
    /** Events occurring from [today] through seven days on. */
    fun run(today: LocalDate) {
        val until = today.plus(7, DateTimeUnit.DAY)
        for (event in events.getAllRawEvents()) {
            if (event.id in generated || store.read(event.id) != null) continue
            val date = event.occurrences(today, until).firstOrNull() ?: continue
            store.write(event.id, renderer.render(event, date))
            generated += event.id
            // Kept in the vault so a restart does not write it again; in memory when it is locked.
            vault.markGenerated(event.id)
        }
    }
}
