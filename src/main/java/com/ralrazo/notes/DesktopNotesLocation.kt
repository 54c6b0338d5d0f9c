package com.ralrazo.notes

import java.io.File

/**
 * Notes as Markdown files in `<folder>/Events/`, one per event, named "<title> [<id>].md" so the
 * id can be read back. Edits made in the folder are found by scanning it.
 */
class DesktopNotesLocation(folder: File) : AgreedNotes() {
    private val events = File(folder, "Events")

    /** The note files by event id. */
    private fun files(): Map<String, File> =
        events.listFiles().orEmpty().mapNotNull { file -> ID.find(file.name)?.let { it.groupValues[1] to file } }.toMap()

    override fun all(): Map<String, String> = files().mapValues { it.value.readText() }

    override fun read(eventId: String): String? = files()[eventId]?.readText()

    override fun write(eventId: String, text: String) {
        events.mkdirs()
        // An existing file keeps its name, even when the heading changed.
        (files()[eventId] ?: File(events, "${title(text)} [$eventId].md")).writeText(text)
    }

    private companion object {
        val ID = Regex("""\[([^\[\]]+)]\.md$""")
        val UNSAFE = Regex("""[\\/:*?"<>|\[\]]""")

        /** The note's first line without its heading marks, safe as a file name; "Note" when empty. */
        fun title(text: String): String =
            text.lineSequence().map { it.trimStart('#', ' ').replace(UNSAFE, "").trim() }
                .firstOrNull { it.isNotEmpty() }?.take(60)?.trim() ?: "Note"
    }
}
