package com.ralrazo.desktop

import androidx.compose.runtime.Composable
import androidx.compose.ui.window.MenuScope
import java.io.File
import javax.swing.JOptionPane
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Where an event's notes live, on the desktop. */
@Composable
fun MenuScope.NotesFolderItems() {
    val folder = DesktopPreferences.notesFolder
    // A status line, not clickable.
    Item(notesStatus(folder), enabled = false, onClick = {})
    Item("Choose Notes Folder…", onClick = { chooseNotesFolder() })
    // Offered only once there is a folder to turn back from.
    Item("Keep Notes in Calendite Only…", enabled = folder != null,
        onClick = { keepNotesInCalendite() })
}

/**
 * Only the folder's last path segment is shown, e.g. "/a/b/Work" gives "Notes: Work".
 */
private fun notesStatus(folder: String?): String =
    if (folder == null) "Notes: Sealed in Calendite"
    else "Notes: ${File(folder).name}"

/**
 * Move notes to a folder of the user's choosing: pick it, confirm it,
 * then move the notes there.
 */
private fun chooseNotesFolder() {
    DesktopSharing.scope.launch {
        // The picker runs off the UI thread.
        val path = withContext(Dispatchers.IO) { Desktop.platform.chooseFolder() } ?: return@launch
        // The confirm dialog is a modal Swing dialog, so it runs back on the main thread.
        withContext(Dispatchers.Main) {
            if (confirmFolder(File(path))) {
                moveNotes(path)
                // A folder now exists: offer background sync for it.
                Desktop.platform.backgroundSync?.offerAfterFolderPick(DesktopSharing.vault)
            }
        }
    }
}

private fun keepNotesInCalendite() {
    // Order matters: the agreeing choice must come first, since the answer is compared with
    // YES_OPTION.
    val keep = arrayOf("Keep in Calendite", "Cancel")
    val answer = JOptionPane.showOptionDialog(null, DesktopDialogs.wrapped(
        "${thisDevice()}'s notes are kept sealed in Calendite again: " +
            "unreadable while it is locked, and removed if you forget ${thisDeviceInText()}.\n\n" +
            "The folder and the notes in it stay as they are."),
        "Keep Notes in Calendite Only?",
        JOptionPane.DEFAULT_OPTION, JOptionPane.QUESTION_MESSAGE, null, keep, keep[0])
    // showOptionDialog returns the chosen button's index and YES_OPTION is 0, so only "Keep in
    // Calendite" moves the notes. Cancel, or closing the dialog (CLOSED_OPTION, -1), leaves the
    // folder as it is.
    if (answer == JOptionPane.YES_OPTION) moveNotes(null)
}

/**
 * Asks before using [folder] for notes, saying what the folder will hold.
 * True if the user agrees.
 */
private fun confirmFolder(folder: File): Boolean {
    val ok = arrayOf("Use This Folder", "Cancel")
    val answer = JOptionPane.showOptionDialog(null, DesktopDialogs.wrapped(
        "Calendite keeps each event's notes in \"${folder.name}\", " +
            "in an Events folder, as Markdown any notes app can open.\n\n" +
            "The notes there are yours: readable while Calendite is locked, and kept if you forget " +
            "${thisDeviceInText()}. Notes already there are kept. If one differs from your phone's, " +
            "both are kept."),
        "Use This Folder for Notes?",
        JOptionPane.DEFAULT_OPTION, JOptionPane.QUESTION_MESSAGE, null, ok, ok[0])
    // Index 0 is "Use This Folder". Cancel or closing the dialog gives false.
    return answer == JOptionPane.YES_OPTION
}

/**
 * Flush every pending edit before the folder turns, so nothing is written
 * into a folder the notes have already left. A failed flush does not stop
 * the folder from changing.
 */
private fun moveNotes(to: String?) {
    runCatching { DesktopMenuActions.shareNotesNow?.invoke() }
    // This is set before background sync is told, so sync reads the new folder.
    DesktopPreferences.notesFolder = to
    // Let background sync pick up the new folder.
    Desktop.platform.backgroundSync?.notesFolderChanged()
}

private fun thisDevice(): String = Desktop.platform.linkWording.thisDevice

private fun thisDeviceInText(): String = Desktop.platform.linkWording.thisDeviceInText
