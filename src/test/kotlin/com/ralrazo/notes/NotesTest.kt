/*
 * Tests the desktop notes. NotesWindowRunner writes a templated note for each event in the week
 * ahead, and DesktopNotesLocation stores notes as Markdown files and reports edits made on disk.
 * The runner takes the vault and a copy of its generated set. The second run shows that notes once
 * written are neither rewritten nor recreated.
 */
package com.ralrazo.notes

import com.ralrazo.data.CalendarData
import com.ralrazo.data.MemoryEventRepository
import com.ralrazo.linked.ClientVault
import com.ralrazo.linked.LinkedSession
import com.ralrazo.linked.SessionStore
import com.ralrazo.models.EventSeries
import com.ralrazo.models.Repeat
import com.ralrazo.sharing.crypto.CryptoProvider
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalTime
import org.junit.jupiter.api.io.TempDir

class NotesTest {
    @TempDir
    lateinit var dir: File

    @Test
    fun theWindowWritesEachEventOfTheWeekOnce() {
        val provider = CryptoProvider()
        val vault = ClientVault(File(dir, "vault.json"), SessionStore(), provider)
        vault.create(LinkedSession(null, "Phone", provider.random(32), "d", "u", provider.random(32), "l"))
        // Today is Monday 3 March; the window reaches the 10 March event but not the one on 11
        // March.
        val today = LocalDate(2025, 3, 3)
        val dentist = EventSeries("soon", "Dentist", LocalDate(2025, 3, 10), LocalTime(14, 30))
        val events = MemoryEventRepository(CalendarData(listOf(
            dentist,
            EventSeries("weekly", "Standup", LocalDate(2025, 1, 6), repeat = Repeat.Weekly),
            EventSeries("later", "Trip", LocalDate(2025, 3, 11)),
            EventSeries("past", "Old", LocalDate(2025, 3, 2)),
        )))
        val store = DesktopNotesLocation(File(dir, "notes"))
        NotesWindowRunner(events, store, vault, vault.generated.toMutableSet(), TemplateRenderer()).run(today)
        assertEquals("# Dentist\n\n2025-03-10, at 14:30\n\n## Notes\n\n", store.read("soon"))
        // The weekly series from 6 January falls on 3 March, and with no time set its note shows
        // 09:00.
        assertEquals("# Standup\n\n2025-03-03, at 09:00\n\n## Notes\n\n", store.read("weekly"))
        assertNull(store.read("later"))
        assertNull(store.read("past"))

        // After a restart: an edited note stays, a deleted one is not written again.
        store.write("soon", "mine")
        File(dir, "notes/Events/Standup [weekly].md").delete()
        NotesWindowRunner(events, store, vault, vault.generated.toMutableSet(), TemplateRenderer()).run(today)
        assertEquals("mine", store.read("soon"))
        assertNull(store.read("weekly"))
    }

    @Test
    fun theFolderKeepsMarkdownFilesAndFindsEditsOnDisk() {
        val store = DesktopNotesLocation(dir)
        // write puts the note in Events/<heading> [<id>].md.
        store.write("e1", "# Dentist\n\nbring the card")
        val file = File(dir, "Events/Dentist [e1].md")
        assertEquals("# Dentist\n\nbring the card", file.readText())
        // Nothing was agreed yet, so the first scan finds every note; the next finds none.
        assertEquals(mapOf("e1" to "# Dentist\n\nbring the card"), store.changed())
        assertEquals(emptyMap(), store.changed())

        file.writeText("# Dentist\n\nbring the form")
        // Writing the file on disk makes it show up as changed again.
        assertEquals(mapOf("e1" to "# Dentist\n\nbring the form"), store.changed())
        // Read back by id after a restart; a changed heading keeps the file's name.
        DesktopNotesLocation(dir).write("e1", "# Dentist moved")
        // Only one file remains, so rewriting did not add a second file under the new heading.
        assertEquals(listOf("Dentist [e1].md"), File(dir, "Events").list()!!.toList())
        assertEquals("# Dentist moved", store.read("e1"))
        // A note the phone sent is not an edit made here.
        store.changed()
        store.accept("e2", "from the phone")
        assertEquals(emptyMap(), store.changed())
    }
}
