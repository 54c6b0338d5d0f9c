package com.ralrazo

import com.ralrazo.data.MemoryEventRepository
import com.ralrazo.models.EventResponse
import com.ralrazo.models.EventSeries
import com.ralrazo.sharing.eventlink.EventShareLink
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlinx.coroutines.Dispatchers
import kotlinx.datetime.LocalDate

class CalendarStateTest {
    private val repository = MemoryEventRepository()
    private val state = CalendarState(repository, Dispatchers.Unconfined)

    /** Moves [state] from [from] by [move] and gives where it lands. */
    private fun step(from: LocalDate, move: CalendarState.() -> Unit): LocalDate {
        state.selectedDate = from
        state.move()
        return state.selectedDate
    }

    @Test
    fun movesByOneUnitAcrossMonthAndYearEnds() {
        assertEquals(LocalDate(2025, 1, 1), step(LocalDate(2024, 12, 31)) { nextDay() })
        assertEquals(LocalDate(2024, 2, 29), step(LocalDate(2024, 3, 1)) { prevDay() })
        assertEquals(LocalDate(2025, 1, 3), step(LocalDate(2024, 12, 27)) { nextWeek() })
        assertEquals(LocalDate(2024, 12, 27), step(LocalDate(2025, 1, 3)) { prevWeek() })
        // A month step keeps the day, or the last day of a shorter month.
        assertEquals(LocalDate(2024, 2, 29), step(LocalDate(2024, 1, 31)) { nextMonth() })
        assertEquals(LocalDate(2024, 12, 15), step(LocalDate(2025, 1, 15)) { prevMonth() })
        assertEquals(LocalDate(2025, 2, 28), step(LocalDate(2024, 2, 29)) { nextYear() })
        assertEquals(LocalDate(2023, 6, 1), step(LocalDate(2024, 6, 1)) { prevYear() })
        assertEquals(today(), step(LocalDate(2000, 1, 1)) { goToToday() })
    }

    @Test
    fun importPreviewWalksEachEvent() {
        val file = listOf("A", "B").joinToString("\n", "BEGIN:VCALENDAR\n", "\nEND:VCALENDAR") {
            "BEGIN:VEVENT\nUID:$it\nSUMMARY:Event $it\nDTSTART;VALUE=DATE:20250301\nEND:VEVENT"
        }
        state.startIcsFileImportPreview(file)
        assertEquals("Event A", state.importing?.title)
        state.importCurrent()
        assertEquals("Event B", state.importing?.title)
        state.skipCurrent()
        assertNull(state.importing)
        assertEquals(listOf("A"), repository.calendar.value.events.map { it.id })

        state.startIcsFileImportPreview("BEGIN:VCALENDAR\nEND:VCALENDAR")
        assertNull(state.importing)
        assertNotNull(state.importMessage)
    }

    @Test
    fun inviteAddedToCalendarIsAccepted() {
        state.openReceivedInvite("not an invite")
        assertNull(state.invite)

        val event = EventSeries("e1", "Lunch", LocalDate(2025, 3, 1))
        state.openReceivedInvite(EventShareLink(event, "ana").fragment())
        state.acceptInvite()
        assertNull(state.invite)
        assertEquals(listOf(event.copy(organizer = "ana")), repository.calendar.value.events)
        assertEquals(mapOf("e1" to EventResponse.Accepted), repository.calendar.value.responses)
    }

    @Test
    fun editorRefusesAnEmptyTitle() {
        state.startNewEvent(LocalDate(2025, 3, 1))
        val draft = assertNotNull(state.editing)
        assertEquals(false, state.saveEvent(draft))
        assertNotNull(state.editorMessage)
        assertEquals(true, state.saveEvent(draft.copy(title = "Dentist")))
        assertNull(state.editing)
        assertEquals(listOf("Dentist"), repository.calendar.value.events.map { it.title })
    }
}
