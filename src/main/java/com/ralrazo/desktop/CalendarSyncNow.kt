package com.ralrazo.desktop

import com.ralrazo.linked.LinkedSyncRuntime

/** The "Sync now" menu action forces a sync. */
private class CalendarSyncNow(private val runtime: LinkedSyncRuntime) : suspend () -> Unit {
    /**
     * Suspends until the runtime's sync call returns, so it must run inside a coroutine.
     */
    override suspend operator fun invoke() {
        runtime.syncNow()
    }
}
