// Stands in for the operating system's notification centre: alerts print on the console when they come due.
package stubs.alerts

import com.ralrazo.desktop.AlertAccess
import com.ralrazo.desktop.AlertDelivery
import com.ralrazo.desktop.PlannedAlert
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Date
import java.util.Timer
import java.util.TimerTask

/** An [AlertDelivery] that keeps what it is handed and prints each alert as `ALERT <HH:mm> <title> — <body>`. */
class ConsoleAlertDelivery : AlertDelivery {
    @Volatile
    private var access = AlertAccess.NotAsked

    // A daemon timer, so waiting alerts never keep the program alive.
    private val timer = Timer("console-alerts", true)
    private var notifications: List<TimerTask> = emptyList()
    private var alarms: List<TimerTask> = emptyList()

    override fun isAvailable(): Boolean = true

    override fun access(): AlertAccess = access

    override fun requestAccess() {
        access = AlertAccess.Granted
    }

    override fun openSettings() {
        println("Alerts on this computer print on the console; there are no settings to open.")
    }

    override fun alarmsRing(): Boolean = true

    @Synchronized
    override fun replaceNotifications(alerts: List<PlannedAlert>): Boolean {
        notifications = schedule(notifications, alerts)
        return true
    }

    @Synchronized
    override fun replaceAlarms(alarms: List<PlannedAlert>): Boolean {
        this.alarms = schedule(this.alarms, alarms)
        return true
    }

    /** Cancels [earlier] (taken down, so never printed) and schedules a print for each of [alerts]. */
    private fun schedule(earlier: List<TimerTask>, alerts: List<PlannedAlert>): List<TimerTask> {
        earlier.forEach { it.cancel() }
        return alerts.map { alert ->
            object : TimerTask() {
                override fun run() {
                    val at = CLOCK.format(Instant.ofEpochMilli(alert.atEpochMillis).atZone(ZoneId.systemDefault()))
                    println("ALERT $at ${alert.title} — ${alert.body}")
                }
            }.also { timer.schedule(it, Date(alert.atEpochMillis)) }
        }
    }

    private companion object {
        val CLOCK: DateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm")
    }
}
