/*
 * Wraps startOver as a no-argument callback, bound to the session integer state and the life
 * state.
 */
package com.ralrazo.desktop

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

private class StartOverAction(
    private val session: MutableIntState,
    private val life: MutableState<Life>,
) : () -> Unit {
    override fun invoke() {
        startOver(session, life)
    }
}
