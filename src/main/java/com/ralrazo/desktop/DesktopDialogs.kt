package com.ralrazo.desktop

/** Text for the app's native dialogs. */
object DesktopDialogs {
    private const val WIDTH = 70

    /** [text] broken into lines of about 70 characters; blank lines between paragraphs stay. */
    fun wrapped(text: String): String = text.split("\n").joinToString("\n") { paragraph ->
        val lines = mutableListOf<String>()
        var line = ""
        for (word in paragraph.split(' ').filter { it.isNotEmpty() }) {
            if (line.isNotEmpty() && line.length + 1 + word.length > WIDTH) {
                lines += line
                line = word
            } else {
                line = if (line.isEmpty()) word else "$line $word"
            }
        }
        (lines + line).joinToString("\n")
    }
}
