/*
 * Tests LinkedNotes.forClient: syncing the phone's notes merges them with notes edited on this
 * computer, which are kept in the vault or in a chosen folder. When both sides changed a note, the
 * result joins the phone's text, the BESIDE marker and the local text, and sync returns that
 * joined note for sending back.
 */
package com.ralrazo.linked

import com.ralrazo.notes.DesktopNotesLocation
import com.ralrazo.sharing.crypto.CryptoProvider
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertSame
import org.junit.jupiter.api.io.TempDir

class LinkedNotesTest {
    @TempDir
    lateinit var dir: File

    private val provider = CryptoProvider()

    private fun vault() = ClientVault(File(dir, "vault.json"), SessionStore(), provider).apply {
        create(LinkedSession(null, "Phone", provider.random(32), "d", "u", provider.random(32), "l"))
    }

    private fun both(phone: String, here: String) = "$phone\n\n${LinkedNotes.BESIDE}\n\n$here"

    @Test
    fun aNoteEditedHereThatDiffersFromThePhonesKeepsBoth() {
        val vault = vault()
        val notes = LinkedNotes.forClient(vault, provider, null, null)
        notes.sync(mapOf("a" to "phone a", "b" to "phone b", "c" to "phone c"))
        // The phone's notes are not edits made here.
        assertEquals(emptyMap(), notes.sync(emptyMap()))

        notes.store.write("a", "mine a")
        // An emptied note counts as no edit, so the phone's text replaces it.
        notes.store.write("b", "")
        val sent = notes.sync(mapOf("a" to "phone a2", "b" to "phone b2", "c" to "phone c2"))
        assertEquals(mapOf("a" to both("phone a2", "mine a")), sent)
        assertEquals(both("phone a2", "mine a"), vault.notes["a"])
        // Emptied here, or not edited here: the phone's note takes its place.
        assertEquals("phone b2", vault.notes["b"])
        assertEquals("phone c2", vault.notes["c"])
    }

    @Test
    fun aChosenFolderTakesTheSealedNotesAndKeepsItsOwn() {
        val vault = vault()
        vault.saveNote("a", "sealed a")
        vault.saveNote("b", "sealed b")
        File(dir, "notes/Events").mkdirs()
        File(dir, "notes/Events/Mine [b].md").writeText("mine b")
        val folder = File(dir, "notes")
        // Files already in the folder win: b keeps Mine [b].md, while a is written out from the
        // vault under its text.
        val notes = LinkedNotes.forClient(vault, provider, DesktopNotesLocation(folder), folder.path)
        assertSame(vault, notes.windowVault)
        assertEquals("sealed a", File(folder, "Events/sealed a [a].md").readText())

        // a matches the phone, so only b, which was edited in the folder, comes back merged.
        val sent = notes.sync(mapOf("a" to "sealed a", "b" to "phone b"))
        assertEquals(mapOf("b" to both("phone b", "mine b")), sent)
        assertEquals(both("phone b", "mine b"), File(folder, "Events/Mine [b].md").readText())
    }
}
