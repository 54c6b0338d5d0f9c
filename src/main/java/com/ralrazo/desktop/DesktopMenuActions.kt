package com.ralrazo.desktop

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.ralrazo.CalendarState

/**
 * Lets the menu bar trigger actions that live inside the window,
 * without the two having to know about each other. Each action is
 * registered here while it is available and is null otherwise.
 */
object DesktopMenuActions {
    /**
     * Held in Compose state, so the menu recomposes as the window sets or clears an action.
     * Suspending, so callers must run it from a coroutine.
     */
    var syncNow: (suspend () -> Unit)? by mutableStateOf(null)
    var lockNow: (() -> Unit)? by mutableStateOf(null)

    /** The calendar the actions act on. */
    var calendar: CalendarState? by mutableStateOf(null)

    /** Forget the account on this computer. */
    var forgetThisComputer: (() -> Unit)? by mutableStateOf(null)

    /** Re-read the alerts. */
    var refreshAlerts: (() -> Unit)? by mutableStateOf(null)

    /** Share the notes now. */
    var shareNotesNow: (() -> Unit)? by mutableStateOf(null)
}
