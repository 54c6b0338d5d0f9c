package com.ralrazo.models

import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalTime
import kotlinx.serialization.Serializable

/** How an event repeats from its first date. */
@Serializable
enum class Repeat { None, Daily, Weekly, Monthly, Yearly }

/** A label an event can carry. */
@Serializable
data class Tag(val name: String)

/** What an alert does when it comes due. */
@Serializable
enum class EventAlertType { ALARM, NOTIFICATION }

/**
 * One alert of an event, [minutesBefore] its start. An empty [devices] set means every device.
 */
@Serializable
data class EventAlert(
    val id: String,
    val type: EventAlertType,
    val minutesBefore: Int,
    val title: String = "",
    val devices: Set<String> = emptySet(),
) {
    /** This alert when it applies to [device], else null. */
    fun forDevice(device: String): EventAlert? = takeIf { devices.isEmpty() || device in devices }
}

/** How long before the event's start this alert comes due. */
val EventAlert.time: java.time.Duration get() = java.time.Duration.ofMinutes(minutesBefore.toLong())

/** An answer to a shared event. */
@Serializable
enum class EventResponse { Accepted, Declined }

/** An event series, one-off or repeating. [organizer] is the member who shared it; null for own events. */
@Serializable
data class EventSeries(
    val id: String,
    val title: String,
    val date: LocalDate,
    val time: LocalTime = LocalTime(9, 0),
    val allDay: Boolean = false,
    val repeat: Repeat = Repeat.None,
    val draft: Boolean = false,
    val tags: List<Tag> = emptyList(),
    val alerts: Set<EventAlert> = emptySet(),
    val organizer: String? = null,
)

/** One occurrence of a series, by its date. */
@Serializable
data class OccurrenceKey(val eventId: String, val date: LocalDate)

/** The calendar's default alerts for timed and for all-day events. */
@Serializable
data class AppEventDefaults(
    val timed: List<EventAlert> = emptyList(),
    val allDay: List<EventAlert> = emptyList(),
)

/** The defaults that apply to [event]: none when it has alerts of its own. */
fun AppEventDefaults.alertsFor(event: EventSeries): List<EventAlert> = when {
    event.alerts.isNotEmpty() -> emptyList()
    event.allDay -> allDay
    else -> timed
}
