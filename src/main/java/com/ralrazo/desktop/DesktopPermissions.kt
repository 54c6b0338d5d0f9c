package com.ralrazo.desktop

import com.ralrazo.alarm.DesktopAlertAccess
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Wires the desktop's platform alerts into the alarm layer.
 *
 * The requests ride on [Dispatchers.IO] so the caller does not wait
 * on the operating system's answer.
 */
object DesktopPermissions {

    /** The OS's last answer, cached so it can be read synchronously. */
    @Volatile
    private var alertsGranted = false

    /** The platform's alert delivery, or null when there is none or
     *  it is not available. */
    private val delivery: AlertDelivery?
        get() = Desktop.platform.alerts?.takeIf { it.isAvailable() }

    /** Hand the platform alerts to the alarm layer and ask for the
     *  permission on a background thread. Does not block. */
    fun installAlertAccess() {
        // Read once, so applicability stays fixed even if availability changes after install.
        val delivery = delivery
        DesktopAlertAccess.setApplicable { delivery != null }
        DesktopAlertAccess.setGranted { alertsGranted }
        DesktopAlertAccess.setRequest { requestAlerts() }
        if (delivery == null) return

        DesktopSharing.scope.launch {
            withContext(Dispatchers.IO) {
                // Prompts only when never asked and alerts are enabled here; otherwise the answer
                // is just read.
                if (delivery.access() == AlertAccess.NotAsked &&
                    DesktopPreferences.alertsOnThisDevice
                ) delivery.requestAccess()
                // Re-read after any request, so the cache holds the OS's answer, not an
                // assumption.
                alertsGranted = delivery.access() == AlertAccess.Granted
            }
        }
    }

    /** Ask for the permission, or open the settings where it can be
     *  granted. Does not block. */
    fun requestAlerts() {
        val delivery = delivery ?: return
        DesktopSharing.scope.launch {
            withContext(Dispatchers.IO) {
                when (delivery.access()) {
                    AlertAccess.NotAsked -> delivery.requestAccess()
                    // After a refusal the user is sent to the settings instead of being asked
                    // again.
                    AlertAccess.Refused -> delivery.openSettings()
                    AlertAccess.Granted -> Unit
                }
                alertsGranted = delivery.access() == AlertAccess.Granted
            }
            // Let the window pick up the new answer.
            DesktopMenuActions.refreshAlerts?.invoke()
        }
    }
}
