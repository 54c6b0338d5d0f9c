/*
 * Tests planAlerts, which turns a repository's events into PlannedAlert entries within a horizon
 * after a fixed now, and splitPlan, which divides a plan into two lists. Helpers build 09:00
 * events on 2 June 2025 and run the planner in UTC with prefix os- and device me. Each alert is
 * shown as its event id and trigger instant.
 */
package com.ralrazo.desktop

import com.ralrazo.data.CalendarData
import com.ralrazo.data.MemoryEventRepository
import com.ralrazo.models.AppEventDefaults
import com.ralrazo.models.EventAlert
import com.ralrazo.models.EventAlertType
import com.ralrazo.models.EventResponse
import com.ralrazo.models.EventSeries
import com.ralrazo.models.OccurrenceKey
import com.ralrazo.models.Repeat
import com.ralrazo.models.Tag
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.time.Duration
import kotlin.time.Duration.Companion.days
import kotlin.time.Instant
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalTime
import kotlinx.datetime.TimeZone

class PlanAlertsTest {
    private val now = Instant.parse("2025-06-02T08:00:00Z")
    private val day = LocalDate(2025, 6, 2)

    /**
     * minutes is the lead before the start: 10 minutes before 09:00 UTC triggers at 08:50.
     */
    private fun notify(minutes: Int = 10, devices: Set<String> = emptySet()) =
        EventAlert("n$minutes", EventAlertType.NOTIFICATION, minutes, devices = devices)

    private fun event(id: String, vararg alerts: EventAlert, repeat: Repeat = Repeat.None) =
        EventSeries(id, id.uppercase(), day, LocalTime(9, 0), repeat = repeat, alerts = alerts.toSet())

    private fun plan(data: CalendarData, horizon: Duration = 7.days, limit: Int = 60, perEvent: Int = 3) =
        planAlerts(MemoryEventRepository(data), now, horizon, perEvent, limit, TimeZone.UTC, "os-", "me")

    /** Each alert as "<event id> <trigger>", to compare plans at a glance. */
    private fun List<PlannedAlert>.seen() = map { "${it.id.substringBefore('.')} ${Instant.fromEpochMilliseconds(it.atEpochMillis)}" }

    @Test
    fun horizonPerEventCapAndLimitKeepTheSoonest() {
        // With now at 08:00, the 40-minute alert of once triggers at 08:20, before the first daily
        // alert.
        val data = CalendarData(listOf(event("daily", notify(), repeat = Repeat.Daily), event("once", notify(40))))
        // Seven days would hold seven daily alerts, but the per-event cap of 3 keeps only the
        // first three.
        val week = plan(data)
        assertEquals(
            listOf(
                "once 2025-06-02T08:20:00Z", "daily 2025-06-02T08:50:00Z",
                "daily 2025-06-03T08:50:00Z", "daily 2025-06-04T08:50:00Z",
            ),
            week.seen(),
        )
        assertEquals("Today at 09:00", week[1].body)
        // A one-day horizon ends at 08:00 on 3 June, before that day's 08:50 alert, which leaves
        // the first two.
        assertEquals(week.take(2), plan(data, horizon = 1.days))
        // The limit keeps the soonest across events, not the first event read.
        assertEquals(listOf("once 2025-06-02T08:20:00Z"), plan(data, limit = 1).seen())
    }

    @Test
    fun skipsCompletedDraftsPrefixedAndOtherDevicesAlerts() {
        val data = CalendarData(
            events = listOf(
                event("daily", notify(), repeat = Repeat.Daily),
                event("draft", notify()).copy(draft = true),
                event("os-1", notify()),
                event("other", notify(devices = setOf("laptop"))),
                event("mine", notify(devices = setOf("me", "laptop"))),
            ),
            completed = setOf(OccurrenceKey("daily", day)),
        )
        // The completed 2 June occurrence, the draft, the os- id and the alert set for laptop only
        // are all skipped. mine lists me, and perEvent 1 leaves daily just its 3 June alert.
        assertEquals(
            listOf("mine 2025-06-02T08:50:00Z", "daily 2025-06-03T08:50:00Z"),
            plan(data, perEvent = 1).seen(),
        )
    }

    @Test
    fun sharedEventRingsOnlyWhenAccepted() {
        val shared = event("shared", notify()).copy(organizer = "friend")
        val own = event("own", notify()).copy(organizer = "self")
        val base = CalendarData(listOf(shared, own), selfMemberId = "self")
        // own is organised by self and always rings; shared adds a second alert only once its
        // response is Accepted.
        for ((response, expected) in listOf(null to 1, EventResponse.Declined to 1, EventResponse.Accepted to 2)) {
            assertEquals(expected, plan(base.copy(responses = listOfNotNull(response?.let { "shared" to it }).toMap())).size)
        }
    }

    @Test
    fun defaultsApplyWhenAnEventHasNone() {
        val alarm = EventAlert("a", EventAlertType.ALARM, 0)
        val birthday = event("birthday").copy(date = LocalDate(2025, 6, 3), allDay = true, tags = listOf(Tag("Birthday")))
        val data = CalendarData(
            events = listOf(event("timed"), birthday, event("own", notify(40))),
            defaults = AppEventDefaults(timed = listOf(notify(15)), allDay = listOf(alarm)),
        )
        // timed takes the 15-minute default at 08:45, the all-day birthday takes the alarm at
        // midnight on 3 June, and own keeps its own alert.
        val planned = plan(data)
        assertEquals(
            listOf("own 2025-06-02T08:20:00Z", "timed 2025-06-02T08:45:00Z", "birthday 2025-06-03T00:00:00Z"),
            planned.seen(),
        )
        val (_, timed, allDay) = planned
        assertEquals("Today at 09:00", timed.body)
        // The alarm default comes out with rings true, and the tag name Birthday is carried into
        // the alert.
        assertEquals(PlannedAlert(allDay.id, "BIRTHDAY", "All day, Today", allDay.atEpochMillis, true, "Birthday"), allDay)
    }

    @Test
    fun splitPlanLeavesAlarmsToTheSystemOnlyWhenTheHelperRings() {
        val banner = PlannedAlert("b", "B", "", 1)
        val alarm = PlannedAlert("a", "A", "", 2, rings = true)
        // With helperRings true, entries with rings set go to the second list; with it false, all
        // entries stay in the first, in order.
        assertEquals(listOf(banner) to listOf(alarm), splitPlan(listOf(banner, alarm), helperRings = true))
        assertEquals(listOf(banner, alarm) to emptyList(), splitPlan(listOf(banner, alarm), helperRings = false))
    }
}
