package com.ralrazo.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.MaterialTheme
import androidx.compose.material.OutlinedButton
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.ralrazo.CalendarState
import com.ralrazo.CalendarViewMode
import com.ralrazo.LocalCalendarColors
import com.ralrazo.models.EventSeries
import com.ralrazo.models.occurrences
import com.ralrazo.models.occursOn
import com.ralrazo.today
import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.LocalDate
import kotlinx.datetime.daysUntil
import kotlinx.datetime.isoDayNumber
import kotlinx.datetime.minus
import kotlinx.datetime.number
import kotlinx.datetime.plus

/** An enum name as a word: "MARCH" → "March". */
internal fun Enum<*>.word(): String = name.lowercase().replaceFirstChar { it.uppercase() }

/** "Monday 3 March 2025". */
internal fun LocalDate.long(): String = "${dayOfWeek.word()} $day ${month.word()} $year"

/** When an event is: its date, time or all day, and repeat. */
internal fun whenText(event: EventSeries): String =
    event.date.long() + (if (event.allDay) ", all day" else " at ${event.time}") +
        (if (event.repeat.ordinal > 0) ", repeats ${event.repeat.name.lowercase()}" else "")

/** An event's time of day, or "All day". */
private fun EventSeries.at() = if (allDay) "All day" else time.toString()

/** The Monday of [date]'s week. */
private fun weekStart(date: LocalDate) = date.minus(date.dayOfWeek.isoDayNumber - 1, DateTimeUnit.DAY)

/** The events that fall on [day], all-day ones first, then by time. */
private fun List<EventSeries>.on(day: LocalDate) =
    filter { it.occursOn(day) }.sortedWith(compareBy({ !it.allDay }, { it.time }))

/** The header with the period and Today/‹/›, the view of the mode, and the day rail. */
@Composable
fun CalendarPage(state: CalendarState) {
    val events = state.repository.calendar.collectAsState().value.events
    val date = state.selectedDate
    val mode = state.calendarViewMode
    Column {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            val period = when (mode) {
                CalendarViewMode.Day -> date.long()
                CalendarViewMode.Week -> "Week of ${weekStart(date).long()}"
                CalendarViewMode.Month -> "${date.month.word()} ${date.year}"
                CalendarViewMode.Year -> "${date.year}"
            }
            Text(period, style = MaterialTheme.typography.h6, modifier = Modifier.weight(1f))
            OutlinedButton(onClick = state::goToToday) { Text("Today") }
            OutlinedButton(onClick = { step(state, -1) }) { Text("‹") }
            OutlinedButton(onClick = { step(state, 1) }) { Text("›") }
        }
        Row(Modifier.fillMaxSize().padding(top = 12.dp)) {
            Column(Modifier.weight(1f).fillMaxHeight()) {
                when (mode) {
                    CalendarViewMode.Day -> DayList(state, events.on(date))
                    CalendarViewMode.Week -> Week(state, events)
                    CalendarViewMode.Month -> Month(state, events)
                    CalendarViewMode.Year -> Year(state, events)
                }
            }
            if (!state.dayRailHidden && (mode == CalendarViewMode.Day || mode == CalendarViewMode.Month)) {
                Column(Modifier.width(240.dp).padding(start = 16.dp)) {
                    Text(date.long(), style = MaterialTheme.typography.subtitle1)
                    DayList(state, events.on(date))
                }
            }
        }
    }
}

/** One unit of the view mode back or forward. */
private fun step(state: CalendarState, by: Int) = when (state.calendarViewMode) {
    CalendarViewMode.Day -> if (by > 0) state.nextDay() else state.prevDay()
    CalendarViewMode.Week -> if (by > 0) state.nextWeek() else state.prevWeek()
    CalendarViewMode.Month -> if (by > 0) state.nextMonth() else state.prevMonth()
    CalendarViewMode.Year -> if (by > 0) state.nextYear() else state.prevYear()
}

/** The events of one day; a click opens one in the editor. */
@Composable
private fun DayList(state: CalendarState, events: List<EventSeries>) {
    Column(Modifier.verticalScroll(rememberScrollState())) {
        if (events.isEmpty()) Text("No events", color = LocalCalendarColors.current.muted)
        events.forEach { EventLine(state, it, it.at()) }
    }
}

/** One event as a clickable line. */
@Composable
private fun EventLine(state: CalendarState, event: EventSeries, lead: String) {
    Text(
        "$lead  ${event.title}",
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
        modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp)
            .background(LocalCalendarColors.current.event).clickable { state.editEvent(event) }.padding(4.dp),
    )
}

/** Seven rows, Monday to Sunday, with their events. */
@Composable
private fun Week(state: CalendarState, events: List<EventSeries>) {
    val start = weekStart(state.selectedDate)
    Column(Modifier.verticalScroll(rememberScrollState())) {
        for (i in 0 until 7) {
            val day = start.plus(i, DateTimeUnit.DAY)
            Row(Modifier.fillMaxWidth().padding(vertical = 6.dp)) {
                Text(
                    "${day.dayOfWeek.word().take(3)} ${day.day}",
                    modifier = Modifier.width(80.dp).clickable { state.selectedDate = day },
                )
                Column(Modifier.weight(1f)) {
                    events.on(day).forEach { EventLine(state, it, it.at()) }
                }
            }
        }
    }
}

/** A grid of the month's days with their event titles; a click selects the day. */
@Composable
private fun ColumnScope.Month(state: CalendarState, events: List<EventSeries>) {
    val colors = LocalCalendarColors.current
    val selected = state.selectedDate
    val first = LocalDate(selected.year, selected.month, 1)
    val start = weekStart(first)
    val weeks = (start.daysUntil(first.plus(1, DateTimeUnit.MONTH)) + 6) / 7
    Row { listOf("Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun").forEach { Text(it, Modifier.weight(1f)) } }
    for (w in 0 until weeks) {
        Row(Modifier.weight(1f)) {
            for (d in 0 until 7) {
                val day = start.plus(w * 7 + d, DateTimeUnit.DAY)
                Column(
                    Modifier.weight(1f).fillMaxHeight().border(0.5.dp, Color.LightGray)
                        .background(if (day == selected) colors.selected else Color.Transparent)
                        .clickable { state.selectedDate = day }.padding(4.dp),
                ) {
                    val label = if (day == today()) "${day.day} •" else "${day.day}"
                    Text(label, color = if (day.month == first.month) Color.Unspecified else colors.muted)
                    events.on(day).take(3).forEach {
                        Text(it.title, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.caption)
                    }
                }
            }
        }
    }
}

/** Twelve months with their event counts; a click shows that month. */
@Composable
private fun ColumnScope.Year(state: CalendarState, events: List<EventSeries>) {
    val year = state.selectedDate.year
    for (row in 0 until 4) {
        Row(Modifier.weight(1f)) {
            for (col in 0 until 3) {
                val first = LocalDate(year, row * 3 + col + 1, 1)
                val last = first.plus(1, DateTimeUnit.MONTH).minus(1, DateTimeUnit.DAY)
                val count = events.sumOf { it.occurrences(first, last).count() }
                Column(
                    Modifier.weight(1f).fillMaxHeight().border(0.5.dp, Color.LightGray).clickable {
                        state.selectedDate = first
                        state.calendarViewMode = CalendarViewMode.Month
                    }.padding(8.dp),
                ) {
                    Text(first.month.word(), style = MaterialTheme.typography.subtitle1)
                    Text(if (count == 1) "1 event" else "$count events", color = LocalCalendarColors.current.muted)
                }
            }
        }
    }
}

/** Upcoming events in order: each series' next occurrence within a year. */
@Composable
fun EventsPage(state: CalendarState) {
    val events = state.repository.calendar.collectAsState().value.events
    val from = today()
    val upcoming = events.mapNotNull { e -> e.occurrences(from, from.plus(1, DateTimeUnit.YEAR)).firstOrNull()?.let { it to e } }
        .sortedWith(compareBy({ it.first }, { !it.second.allDay }, { it.second.time }))
    Column {
        Text("Upcoming Events", style = MaterialTheme.typography.h6)
        Spacer(Modifier.padding(4.dp))
        if (upcoming.isEmpty()) Text("No upcoming events", color = LocalCalendarColors.current.muted)
        LazyColumn {
            items(upcoming) { (day, event) ->
                EventLine(state, event, day.long() + if (event.allDay) "" else ", ${event.time}")
            }
        }
    }
}
