/*
 * Tests IcsReader.read on iCalendar text. It covers folded lines, escaped commas, weekly rules,
 * all-day dates, nested alarm blocks and missing UIDs, and the move of UTC and zoned start times
 * into the zone passed in.
 */
package com.ralrazo.ics

import com.ralrazo.models.Repeat
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalTime
import kotlinx.datetime.TimeZone

class IcsReaderTest {
    @Test
    fun readsRepeatingAndAllDayEventsWithFoldedLines() {
        // The line starting with a space continues SUMMARY, and the escaped comma becomes a plain
        // one, giving Team standup, daily.
        val file = listOf(
            "BEGIN:VCALENDAR",
            "BEGIN:VEVENT",
            "UID:standup",
            "SUMMARY:Team stand",
            " up\\, daily",
            "DTSTART;TZID=Europe/Paris:20240105T093000",
            "RRULE:FREQ=WEEKLY;BYDAY=FR",
            "BEGIN:VALARM",
            "SUMMARY:Not the title",
            "END:VALARM",
            "END:VEVENT",
            "BEGIN:VEVENT",
            "SUMMARY:Holiday",
            "DTSTART;VALUE=DATE:20241225",
            "END:VEVENT",
            "END:VCALENDAR",
        ).joinToString("\r\n")

        val (standup, holiday) = IcsReader.read(file, TimeZone.of("Europe/Paris"))

        assertEquals("standup", standup.id)
        // The SUMMARY inside VALARM must not replace the event's title.
        assertEquals("Team standup, daily", standup.title)
        assertEquals(LocalDate(2024, 1, 5), standup.date)
        assertEquals(LocalTime(9, 30), standup.time)
        assertEquals(false, standup.allDay)
        // A weekly rule with BYDAY maps to Repeat.Weekly.
        assertEquals(Repeat.Weekly, standup.repeat)

        assertEquals("Holiday", holiday.title)
        assertEquals(LocalDate(2024, 12, 25), holiday.date)
        assertEquals(true, holiday.allDay)
        assertEquals(Repeat.None, holiday.repeat)
        // Without a UID the event still gets an id of its own.
        assertEquals(36, holiday.id.length)
    }

    @Test
    fun utcAndZonedTimesMoveToThisComputersZone() {
        // These lines are joined with a bare LF, unlike the CRLF above, so both line endings get
        // read.
        val file = listOf(
            "BEGIN:VEVENT", "DTSTART:20261221T100000Z", "END:VEVENT",
            "BEGIN:VEVENT", "DTSTART;TZID=\"America/New_York\":20261221T220000", "END:VEVENT",
            "BEGIN:VEVENT", "DTSTART;TZID=Custom Zone:20261221T080000", "END:VEVENT",
        ).joinToString("\n")

        val (utc, zoned, unknown) = IcsReader.read(file, TimeZone.of("Europe/Berlin"))

        // 10:00 UTC is 11:00 in Berlin in winter.
        assertEquals(LocalDate(2026, 12, 21) to LocalTime(11, 0), utc.date to utc.time)
        // 22:00 in New York (UTC-5 in December) is 03:00 UTC, which is 04:00 in Berlin on the next
        // day. The TZID value is quoted here.
        assertEquals(LocalDate(2026, 12, 22) to LocalTime(4, 0), zoned.date to zoned.time)
        // A zone the computer does not know is read as local wall time.
        assertEquals(LocalDate(2026, 12, 21) to LocalTime(8, 0), unknown.date to unknown.time)
    }
}
