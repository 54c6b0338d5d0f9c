package com.ralrazo.desktop

import com.ralrazo.data.CalendarData
import com.ralrazo.data.MemoryEventRepository
import com.ralrazo.models.EventAlert
import com.ralrazo.models.EventAlertType
import com.ralrazo.models.EventSeries
import com.ralrazo.ui.screens.weblink.LinkWording
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.time.Clock
import kotlin.time.Duration.Companion.days
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.runBlocking
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime

class DesktopAlertsTest {
    private object TestPlatform : DesktopPlatform {
        override val appName = "Test"
        override val linkWording = LinkWording("This Computer", "this computer")
        override val preferencesKey = "test"
        override val alerts: AlertDelivery? = null
    }

    /** Records every list it is handed, as "notifications"/"alarms" to the alerts' titles. */
    private class Recording(private val available: Boolean = true) : AlertDelivery {
        val handed = mutableListOf<Pair<String, List<String>>>()
        override fun isAvailable() = available
        override fun access() = AlertAccess.Granted
        override fun requestAccess() {}
        override fun openSettings() {}
        override fun alarmsRing() = true
        override fun replaceNotifications(alerts: List<PlannedAlert>) = handed.add("notifications" to alerts.map { it.title })
        override fun replaceAlarms(alarms: List<PlannedAlert>) = handed.add("alarms" to alarms.map { it.title })
    }

    init {
        // DesktopPreferences reads the platform's key when first touched.
        Desktop.platform = TestPlatform
    }

    private val tomorrow = (Clock.System.now() + 1.days).toLocalDateTime(TimeZone.currentSystemDefault()).date
    private val repository = MemoryEventRepository(
        CalendarData(
            listOf(
                EventSeries(
                    "e", "Dentist", tomorrow,
                    alerts = setOf(EventAlert("n", EventAlertType.NOTIFICATION, 30), EventAlert("a", EventAlertType.ALARM, 5)),
                ),
            ),
        ),
    )

    private val job = Job()

    private fun alertsOver(delivery: AlertDelivery) =
        DesktopAlerts(repository, delivery, CoroutineScope(Dispatchers.Default + job))

    /** One refresh, waited out: refresh() only launches the pass. */
    private fun DesktopAlerts.refreshed() = runBlocking {
        refresh()
        job.children.toList().joinAll()
    }

    @Test
    fun handsOverAChangedPlanOnlyAndEmptiesItWhenAlertsAreOff() {
        val delivery = Recording()
        val alerts = alertsOver(delivery)
        try {
            alerts.refreshed()
            assertEquals(listOf("notifications" to listOf("Dentist"), "alarms" to listOf("Dentist")), delivery.handed)
            alerts.refreshed()
            assertEquals(2, delivery.handed.size)
            DesktopPreferences.alertsOnThisDevice = false
            alerts.refreshed()
            assertEquals(listOf("notifications" to emptyList<String>(), "alarms" to emptyList()), delivery.handed.drop(2))
        } finally {
            DesktopPreferences.alertsOnThisDevice = true
        }
    }

    @Test
    fun unavailableDeliveryIsLeftAloneAndTakeDownAllEmptiesBoth() {
        val unavailable = Recording(available = false)
        alertsOver(unavailable).refreshed()
        DesktopAlerts.takeDownAll(unavailable)
        assertEquals(emptyList(), unavailable.handed)

        val delivery = Recording()
        DesktopAlerts.takeDownAll(delivery)
        assertEquals(listOf("alarms" to emptyList<String>(), "notifications" to emptyList()), delivery.handed)
    }
}
