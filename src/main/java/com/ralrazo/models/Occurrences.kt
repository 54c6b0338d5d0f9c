package com.ralrazo.models

import kotlin.time.Duration.Companion.minutes
import kotlin.time.Instant
import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.atStartOfDayIn
import kotlinx.datetime.atTime
import kotlinx.datetime.daysUntil
import kotlinx.datetime.monthsUntil
import kotlinx.datetime.plus
import kotlinx.datetime.toInstant
import kotlinx.datetime.toLocalDateTime

/** One occurrence of a series. */
data class EventInstance(val occurrenceDate: LocalDate)

/** The soonest alert of a series: when it triggers, which alert, and for which occurrence. */
data class NextNotification(
    val triggerAtMillis: Long,
    val eventAlert: EventAlert,
    val eventInstance: EventInstance?,
)

/** The [n]th occurrence's date (0 is the first), by the repeat rule counted from the first date. */
private fun EventSeries.nth(n: Int): LocalDate = when (repeat) {
    Repeat.None -> date
    Repeat.Daily -> date.plus(n, DateTimeUnit.DAY)
    Repeat.Weekly -> date.plus(n * 7, DateTimeUnit.DAY)
    Repeat.Monthly -> date.plus(n, DateTimeUnit.MONTH)
    Repeat.Yearly -> date.plus(n, DateTimeUnit.YEAR)
}

/** The occurrence dates from [from] to [until], both inclusive, in order. */
fun EventSeries.occurrences(from: LocalDate, until: LocalDate): Sequence<LocalDate> {
    if (until < date) return emptySequence()
    if (repeat == Repeat.None) return sequenceOf(date).filter { it >= from }
    // Start near [from] instead of walking every occurrence since the first one.
    val skip = if (from <= date) 0 else when (repeat) {
        Repeat.Daily -> date.daysUntil(from)
        Repeat.Weekly -> date.daysUntil(from) / 7
        Repeat.Monthly -> date.monthsUntil(from) - 1
        else -> date.monthsUntil(from) / 12 - 1
    }.coerceAtLeast(0)
    return generateSequence(skip) { it + 1 }.map { nth(it) }
        .dropWhile { it < from }
        .takeWhile { it <= until }
}

/** Whether the series occurs on [day]. */
fun EventSeries.occursOn(day: LocalDate): Boolean = occurrences(day, day).any()

/** When the occurrence on [date] starts: its time, or midnight for an all-day event. */
fun EventSeries.startOn(date: LocalDate, timeZone: TimeZone): Instant =
    if (allDay) date.atStartOfDayIn(timeZone) else date.atTime(time).toInstant(timeZone)

/**
 * The soonest trigger at or after [after] over the occurrences and alerts (the series' own, or
 * [defaults] when it has none), skipping occurrences [isCompleted] says are done; null when none.
 */
fun EventSeries.nextNotification(
    defaults: List<EventAlert>,
    timeZone: TimeZone,
    after: Instant,
    isCompleted: (LocalDate) -> Boolean,
): NextNotification? {
    val alerts = alerts.ifEmpty { defaults.toSet() }
    if (alerts.isEmpty()) return null
    val lead = alerts.maxOf { it.minutesBefore.toLong() }.coerceAtLeast(0)
    // An occurrence whose start is within the longest lead of [after] can still trigger after it.
    val fromDate = (after - (lead + 1440).minutes).toLocalDateTime(timeZone).date
    var best: NextNotification? = null
    for (day in occurrences(fromDate, fromDate.plus(3660, DateTimeUnit.DAY))) {
        val start = startOn(day, timeZone)
        val soonest = start.toEpochMilliseconds() - lead * 60_000
        // Later occurrences only trigger later, so stop once one cannot beat the best.
        if (best != null && soonest > best.triggerAtMillis) break
        if (isCompleted(day)) continue
        for (alert in alerts) {
            val at = start.toEpochMilliseconds() - alert.minutesBefore * 60_000L
            if (at >= after.toEpochMilliseconds() && (best == null || at < best.triggerAtMillis)) {
                best = NextNotification(at, alert, EventInstance(day))
            }
        }
    }
    return best
}
