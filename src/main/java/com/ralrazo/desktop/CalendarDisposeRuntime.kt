/*
 * Tears down the calendar session on disposal: it clears its five menu actions, then stops the
 * alerts and the sync runtime.
 */
package com.ralrazo.desktop

import androidx.compose.runtime.DisposableEffectResult
import com.ralrazo.linked.LinkedSyncRuntime

internal class CalendarDisposeRuntime(
    private val alerts: DesktopAlerts,
    private val runtime: LinkedSyncRuntime,
) : DisposableEffectResult {
    override fun dispose() {
        DesktopMenuActions.syncNow = null
        DesktopMenuActions.lockNow = null
        DesktopMenuActions.forgetThisComputer = null
        DesktopMenuActions.refreshAlerts = null
        DesktopMenuActions.shareNotesNow = null
        alerts.stop()
        runtime.stop()
        // This call is skipped when the platform has no background sync.
        Desktop.platform.backgroundSync?.appStoppedSyncing()
    }
}
