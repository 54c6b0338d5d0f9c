/*
 * Wraps forgetNow as a no-argument function, binding the alerts, sync runtime and start-over
 * callback it needs.
 */
package com.ralrazo.desktop

import com.ralrazo.linked.LinkedSyncRuntime

/** The "Forget this computer" menu action. */
private class CalendarForgetNow(
    private val alerts: DesktopAlerts,
    private val runtime: LinkedSyncRuntime,
    private val onStartOver: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        forgetNow(alerts, runtime, onStartOver)
    }
}
