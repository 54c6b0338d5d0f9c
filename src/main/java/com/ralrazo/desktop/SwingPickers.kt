/*
 * Shows dialogs for picking a calendar file or a notes folder and returns the chosen path, or null
 * on cancel. Both pickers go through onEventThread, which runs the dialog on the Swing event
 * thread and blocks the caller until it closes.
 */
package com.ralrazo.desktop

import java.awt.FileDialog
import java.awt.Frame
import java.io.File
import java.io.FilenameFilter
import javax.swing.JFileChooser
import javax.swing.SwingUtilities

object SwingPickers {
    fun chooseCalendarFile(): String? = onEventThread {
        val chooser = FileDialog(null as Frame?, "Import Calendar File", FileDialog.LOAD)
        // Windows gets a preset wildcard file name, while other systems get a name filter that
        // accepts only .ics names.
        if (DesktopSystem.isWindows) {
            chooser.file = "*.ics"
        } else {
            chooser.filenameFilter = FilenameFilter { _, name -> name.isCalendarFile() }
        }
        chooser.isVisible = true
        // A null file means the user cancelled the dialog.
        val fileName = chooser.file ?: return@onEventThread null
        File(chooser.directory, fileName).path
    }

    fun chooseFolder(): String? = onEventThread {
        val chooser = JFileChooser().apply {
            dialogTitle = "Choose Notes Folder"
            fileSelectionMode = JFileChooser.DIRECTORIES_ONLY
            isAcceptAllFileFilterUsed = false
        }
        when (chooser.showDialog(null, "Use This Folder")) {
            JFileChooser.APPROVE_OPTION -> chooser.selectedFile?.path
            else -> null
        }
    }

    // Runs the block on the Swing event thread and hands its result or exception back to the caller.
    private fun <T> onEventThread(block: () -> T): T {
        // Calling invokeAndWait from the event thread itself throws, so there the block runs
        // directly.
        if (SwingUtilities.isEventDispatchThread()) return block()
        var result: Result<T>? = null
        SwingUtilities.invokeAndWait {
            result = runCatching(block)
        }
        return result!!.getOrThrow()
    }
}
