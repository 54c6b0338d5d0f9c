package com.ralrazo.desktop

import androidx.compose.runtime.DisposableEffectResult

/** Clears the calendar menu entry when the session leaves the composition. */
private class CalendarDisposeMenu : DisposableEffectResult {
    /**
     * Only the calendar entry is cleared here; the other menu actions are reset by
     * CalendarDisposeRuntime.
     */
    override fun dispose() {
        DesktopMenuActions.calendar = null
    }
}
