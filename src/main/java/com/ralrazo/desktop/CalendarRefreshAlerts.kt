package com.ralrazo.desktop

/** The refresh-alerts menu action re-reads what is due. */
private class CalendarRefreshAlerts(private val alerts: DesktopAlerts) : () -> Unit {
    /**
     * This action does not suspend, so refresh runs directly on whichever thread invokes it.
     */
    override fun invoke() {
        alerts.refresh()
    }
}
