package com.ralrazo.desktop

import com.ralrazo.data.EventRepository
import com.ralrazo.datatypes.TreeSet
import com.ralrazo.models.EventAlert
import com.ralrazo.models.EventAlertType
import com.ralrazo.models.EventSeries
import com.ralrazo.models.OccurrenceKey
import com.ralrazo.models.alertsFor
import com.ralrazo.models.nextNotification
import com.ralrazo.models.time
import com.ralrazo.sharing.OnYourCalendar
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.time.Clock
import kotlin.time.Duration
import kotlin.time.Duration.Companion.days
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toJavaLocalDate
import kotlinx.datetime.toLocalDateTime

/**
 * Hands this machine's planned alerts to [delivery], re-planning every [EVERY].
 *
 * `skipIdPrefix` is passed on to the planner. Nothing is done while `delivery` is
 * null or unavailable.
 */
class DesktopAlerts(
    private val repository: EventRepository,
    private val delivery: AlertDelivery?,
    private val scope: CoroutineScope,
    private val skipIdPrefix: String? = null,
) {
    private var job: Job? = null

    fun start() {
        // Cancelling first means calling start twice leaves one loop running, not two.
        job?.cancel()
        job = scope.launch {
            while (isActive) {
                // The first plan is handed over at once; the wait comes after each pass.
                refreshing.withLock { refreshNow() }
                delay(EVERY)
            }
        }
    }

    fun stop() {
        job?.cancel()
        job = null
    }

    /** Re-plan as soon as the schedule changes instead of waiting out the timer. */
    fun refresh() {
        // Runs beside the loop and does not push back its next tick; passes take turns, so the
        // newest plan is handed over last.
        scope.launch { refreshing.withLock { refreshNow() } }
    }

    private val refreshing = Mutex()

    // What was last handed over, so an unchanged plan is not handed over again on
    // every refresh.
    private var toldBanners: List<PlannedAlert>? = null
    private var toldAlarms: List<PlannedAlert>? = null

    private suspend fun refreshNow() {
        // Returning here keeps the remembered lists, so nothing is marked as handed over.
        val delivery = delivery?.takeIf { it.isAvailable() } ?: return

        // Turning alerts off on this device empties the plan rather than skipping the
        // hand-over, so whatever was handed over before is cleared.
        val plan = if (DesktopPreferences.alertsOnThisDevice) {
            try {
                planAlerts(repository, skipIdPrefix = skipIdPrefix, device = thisDeviceId())
            } catch (e: Throwable) {
                // A plan that fails mid-refresh must not kill the loop; it is tried
                // again on the next tick.
                System.err.println("Calendite: could not plan alerts: ${e.message}")
                // Whatever was handed over earlier stays with the delivery until a plan succeeds.
                return
            }
        } else {
            emptyList()
        }

        // Probing the delivery may block, so it is asked on the IO dispatcher.
        val rings = withContext(Dispatchers.IO) { delivery.alarmsRing() }
        // The probe is repeated each refresh, so the split follows the delivery's current answer.
        val (banners, alarms) = splitPlan(plan, rings)
        // A list the delivery did not accept is handed over again next tick.
        if (banners != toldBanners &&
            withContext(Dispatchers.IO) { delivery.replaceNotifications(banners) }
        ) {
            toldBanners = banners
        }
        if (alarms != toldAlarms &&
            withContext(Dispatchers.IO) { delivery.replaceAlarms(alarms) }
        ) {
            toldAlarms = alarms
        }
    }

    companion object {
        private val EVERY = 2.minutes

        /** Take down every alarm and notification handed to [delivery]. */
        fun takeDownAll(delivery: AlertDelivery?) {
            // A missing or unavailable delivery is left alone, and nothing is taken down.
            if (delivery == null || !delivery.isAvailable()) return
            delivery.replaceAlarms(emptyList())
            delivery.replaceNotifications(emptyList())
        }
    }
}

private const val NO_DEVICE = ""

/**
 * The alerts the desktop should have out: for each event, the next few alarms and notifications
 * within [horizon] (at most [perEvent] of each type), soonest first and capped at [limit].
 */
fun planAlerts(
    repository: EventRepository,
    now: Instant = Clock.System.now(),
    horizon: Duration = 7.days,
    perEvent: Int = 3,
    limit: Int = 60,
    timeZone: TimeZone = TimeZone.currentSystemDefault(),
    skipIdPrefix: String? = null,
    device: String? = null,
): List<PlannedAlert> {
    val defaults = repository.getAppEventDefaults()
    val responses = repository.eventResponses()
    val self = repository.selfMemberId()
    val completed = repository.completedOccurrences()
    val until = now + horizon
    val planned = mutableListOf<PlannedAlert>()
    repository.getAllRawEvents()
        .filter { !it.draft }
        // Drop the series the caller already owns.
        .filter { skipIdPrefix == null || !it.id.startsWith(skipIdPrefix) }
        // Shared events never ring here unless on your calendar.
        .filter { OnYourCalendar.rings(it, self, responses) }
        .forEach { event ->
            val ringtone = event.tags.firstOrNull()?.name?.takeIf { it.isNotBlank() }
            // A null device is passed as NO_DEVICE; alerts for which forDevice returns null are
            // dropped.
            val defaultAlerts = defaults.alertsFor(event).mapNotNull { it.forDevice(device ?: NO_DEVICE) }
            listOf(
                event.withAlertsOf(EventAlertType.ALARM, device) to
                    defaultAlerts.filter { it.type == EventAlertType.ALARM },
                event.withAlertsOf(EventAlertType.NOTIFICATION, device) to
                    defaultAlerts.filter { it.type == EventAlertType.NOTIFICATION },
            ).forEach { (series, defaults) ->
                var after = now
                // This runs once for alarms and once for notifications, so an event can contribute
                // up to 2 × perEvent alerts.
                for (attempt in 0 until perEvent) {
                    val next = series.nextNotification(defaults, timeZone, after) { occurrence ->
                        OccurrenceKey(event.id, occurrence) in completed
                    } ?: break
                    val trigger = Instant.fromEpochMilliseconds(next.triggerAtMillis)
                    // Stop at the horizon, and stop if a result falls before the search start,
                    // since the loop then cannot move forward.
                    if (trigger > until || trigger < after) break
                    val occurrenceDate = next.eventInstance?.occurrenceDate
                    val rings = next.eventAlert.type == EventAlertType.ALARM
                    // The trigger time is part of the key, so repeats of one alert on different
                    // occurrences get distinct keys.
                    planned += PlannedAlert(
                        id = "${event.id}.${next.eventAlert.id}.${next.triggerAtMillis}",
                        title = event.title.ifBlank { "Event" },
                        body = next.eventAlert.title.ifBlank {
                            describeOccurrence(occurrenceDate, event.allDay, event.time, timeZone, trigger)
                        },
                        atEpochMillis = next.triggerAtMillis,
                        rings = rings,
                        tag = if (rings) ringtone else null,
                    )
                    // Searching again from one minute past this trigger keeps the same alert from
                    // being found twice, so each series yields up to perEvent distinct triggers.
                    after = trigger + 1.minutes
                }
            }
        }
    // Sort before take so the limit keeps the soonest alerts across all events, not the first
    // events read.
    return planned.sortedBy { it.atEpochMillis }.take(limit)
}

/** [this] with only its alerts of [type] that apply to [device]. */
private fun EventSeries.withAlertsOf(type: EventAlertType, device: String?): EventSeries =
    copy(
        alerts = TreeSet(compareBy<EventAlert> { it.time?.toMinutes() ?: 0 }.thenBy { it.id })
            .also { dest ->
                dest.addAll(alerts.mapNotNull { it.forDevice(device ?: NO_DEVICE) }.filter { it.type == type })
            },
    )

/** "Today at 15:30" / "Wednesday 4 June at 15:30" / "All day, Today". */
private fun describeOccurrence(
    occurrenceDate: LocalDate?,
    allDay: Boolean,
    time: LocalTime,
    timeZone: TimeZone,
    alertAt: Instant,
): String {
    // Without an occurrence date the body is empty.
    val date = occurrenceDate ?: return ""
    // "Today" compares against the alert's own date in timeZone, not the current date.
    val day = if (date == alertAt.toLocalDateTime(timeZone).date) {
        "Today"
    } else {
        date.toJavaLocalDate().format(DateTimeFormatter.ofPattern("EEEE d MMMM", Locale.getDefault()))
    }
    // take(5) keeps hours and minutes, so "15:30:45" becomes "15:30".
    return if (allDay) "All day, $day" else "$day at ${time.toString().take(5)}"
}

/**
 * Split a plan into the alerts the in-process helper holds (first) and the ringing alerts left to
 * the system (second). Without [helperRings], the helper holds every alert.
 */
fun splitPlan(plan: List<PlannedAlert>, helperRings: Boolean): Pair<List<PlannedAlert>, List<PlannedAlert>> =
    if (helperRings) plan.partition { !it.rings } else plan to emptyList()

/** This device's id, or null if the vault can't supply it. */
fun thisDeviceId(): String? =
    runCatching { DesktopSharing.vault.deviceId }.getOrNull()
