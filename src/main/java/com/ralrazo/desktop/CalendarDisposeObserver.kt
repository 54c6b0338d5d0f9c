/*
 * Stops the calendar state's OS calendar observer when a Compose disposable effect is disposed.
 */
package com.ralrazo.desktop

import androidx.compose.runtime.DisposableEffectResult
import com.ralrazo.CalendarState

private class CalendarDisposeObserver(private val state: CalendarState) : DisposableEffectResult {
    override fun dispose() {
        state.stopOsCalendarObserver()
    }
}
