/*
 * Wraps lockNow as a no-argument function, so a menu entry can lock the session with the bound
 * runtime, vault and callbacks.
 */
package com.ralrazo.desktop

import com.ralrazo.linked.ClientVault
import com.ralrazo.linked.LinkedSyncRuntime

/** The "Lock now" menu action locks the session. */
private class CalendarLockNow(
    private val runtime: LinkedSyncRuntime,
    private val vault: ClientVault,
    private val onLocked: () -> Unit,
    private val onStartOver: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        lockNow(runtime, vault, onLocked, onStartOver)
    }
}
