package com.ralrazo.ics

import com.ralrazo.models.EventSeries
import com.ralrazo.models.Repeat
import java.util.UUID
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.LocalTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toInstant
import kotlinx.datetime.toLocalDateTime

/** A small iCalendar reader: the VEVENTs of a calendar file as event series. */
object IcsReader {
    /** The events in [text], in file order, at [zone]'s times; one without a readable DTSTART is left out. */
    fun read(text: String, zone: TimeZone = TimeZone.currentSystemDefault()): List<EventSeries> {
        // A line that starts with a space or tab continues the one before it (folding).
        val lines = text.replace("\r\n", "\n").replace('\r', '\n').replace(Regex("\n[ \t]"), "").split('\n')
        val events = mutableListOf<EventSeries>()
        var fields: MutableMap<String, String>? = null
        // Components inside an event (an alarm) have their own SUMMARY, so their lines are skipped.
        var inner = 0
        for (line in lines) {
            val upper = line.uppercase()
            when {
                upper == "BEGIN:VEVENT" && fields == null -> fields = mutableMapOf()
                fields == null -> continue
                upper.startsWith("BEGIN:") -> inner++
                upper == "END:VEVENT" && inner == 0 -> {
                    toEvent(fields, zone)?.let(events::add)
                    fields = null
                }
                upper.startsWith("END:") -> inner--
                inner == 0 && ':' in line -> {
                    // "DTSTART;VALUE=DATE:20240105": the name is what comes before any parameter.
                    val head = line.substringBefore(':')
                    val name = head.substringBefore(';').uppercase()
                    fields.putIfAbsent(name, line.substringAfter(':').trim())
                    // Parameters are kept as "NAME;PARAM", so DTSTART's zone is "DTSTART;TZID".
                    for (param in head.split(';').drop(1)) {
                        fields.putIfAbsent("$name;" + param.substringBefore('=').uppercase(), param.substringAfter('=').trim('"'))
                    }
                }
            }
        }
        return events
    }

    /** The event these fields describe, or null without a start date. */
    private fun toEvent(fields: Map<String, String>, zone: TimeZone): EventSeries? {
        // DATE is "20240105"; DATE-TIME is "20240105T093000": UTC with a Z, in the TZID zone when one is
        // given and known, else local wall time. The first two are moved to [zone].
        val start = fields["DTSTART"] ?: return null
        val fileDate = runCatching {
            LocalDate(start.substring(0, 4).toInt(), start.substring(4, 6).toInt(), start.substring(6, 8).toInt())
        }.getOrNull() ?: return null
        val allDay = start.getOrNull(8) != 'T'
        val fileTime = if (allDay) null else runCatching {
            LocalTime(start.substring(9, 11).toInt(), start.substring(11, 13).toInt())
        }.getOrNull()
        val from = when {
            start.endsWith("Z", ignoreCase = true) -> TimeZone.UTC
            else -> fields["DTSTART;TZID"]?.let { runCatching { TimeZone.of(it) }.getOrNull() }
        }
        val here = if (fileTime != null && from != null) {
            LocalDateTime(fileDate, fileTime).toInstant(from).toLocalDateTime(zone)
        } else {
            null
        }
        val date = here?.date ?: fileDate
        val time = here?.time ?: fileTime
        val freq = fields["RRULE"]?.split(';')
            ?.firstOrNull { it.startsWith("FREQ=", ignoreCase = true) }?.substringAfter('=')?.uppercase()
        val repeat = when (freq) {
            "DAILY" -> Repeat.Daily
            "WEEKLY" -> Repeat.Weekly
            "MONTHLY" -> Repeat.Monthly
            "YEARLY" -> Repeat.Yearly
            else -> Repeat.None
        }
        val base = EventSeries(
            id = fields["UID"]?.takeIf { it.isNotBlank() } ?: UUID.randomUUID().toString(),
            title = unescape(fields["SUMMARY"].orEmpty()),
            date = date,
            allDay = allDay,
            repeat = repeat,
        )
        return if (time != null) base.copy(time = time) else base
    }

    /** Text values escape commas, semicolons, backslashes and newlines with a backslash. */
    private fun unescape(value: String): String =
        Regex("""\\(.)""").replace(value) { if (it.groupValues[1] in setOf("n", "N")) "\n" else it.groupValues[1] }
}
