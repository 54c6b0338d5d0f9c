package com.ralrazo.desktop

import java.io.File

/**
 * Housekeeping for the notes kept on this computer.
 */
object DesktopNotes {

    /** Delete the notes folders left in the data directory. A no-op
     *  when there is nothing to delete. */
    fun forgetLegacyCopies() {
        // Both results are ignored, so a missing or partly deleted folder raises nothing.
        File(DesktopSystem.dataDirectory, "Notes").deleteRecursively()
        File(DesktopSystem.dataDirectory, "Note Ledgers").deleteRecursively()
    }
}
