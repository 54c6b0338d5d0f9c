package com.ralrazo

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.ralrazo.data.CalendarEdit
import com.ralrazo.data.EventRepository
import com.ralrazo.ics.IcsReader
import com.ralrazo.models.EventResponse
import com.ralrazo.models.EventSeries
import com.ralrazo.sharing.eventlink.EventShareLink
import java.util.UUID
import kotlin.time.Clock
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.plus
import kotlinx.datetime.todayIn

/** Today in this computer's time zone. */
internal fun today(): LocalDate = Clock.System.todayIn(TimeZone.currentSystemDefault())

/**
 * The calendar window's state and actions: the page, the view and its date, and whichever of the
 * event editor, the import preview and an invite is open. Edits go to [repository].
 */
class CalendarState(val repository: EventRepository, scheduleDispatcher: CoroutineDispatcher) {
    var currentTab by mutableStateOf(Tab.Calendar)
        private set
    var calendarViewMode by mutableStateOf(CalendarViewMode.Month)
    var selectedDate by mutableStateOf(today())
    // A plain setter would clash with setDayRailHidden on the JVM, so the state sits behind a getter.
    private var railHidden by mutableStateOf(false)
    val dayRailHidden: Boolean get() = railHidden

    /** The event open in the editor, or null. */
    var editing by mutableStateOf<EventSeries?>(null)
        private set
    /** Whether [editing] is not yet in the calendar. */
    var editingIsNew by mutableStateOf(false)
        private set
    /** Why the editor refused to save. */
    var editorMessage by mutableStateOf<String?>(null)
        private set

    /** The events of the file being imported, and the one the preview shows. */
    var importEvents by mutableStateOf<List<EventSeries>>(emptyList())
        private set
    var importIndex by mutableStateOf(0)
        private set
    /** A short word about the import, such as a file with no event. */
    var importMessage by mutableStateOf<String?>(null)
        private set

    /** The invite on show, or null. */
    var invite by mutableStateOf<EventShareLink?>(null)
        private set

    private val scope = CoroutineScope(scheduleDispatcher)
    private var observer: Job? = null

    /** Shows [tab]; an open editor is cancelled, as the page under it changes. */
    fun navigateTo(tab: Tab) {
        currentTab = tab
        cancelEdit()
    }

    fun setDayRailHidden(hidden: Boolean) {
        railHidden = hidden
    }

    fun goToToday() {
        selectedDate = today()
    }

    fun nextDay() = move(1, DateTimeUnit.DAY)
    fun prevDay() = move(-1, DateTimeUnit.DAY)
    fun nextWeek() = move(7, DateTimeUnit.DAY)
    fun prevWeek() = move(-7, DateTimeUnit.DAY)
    fun nextMonth() = move(1, DateTimeUnit.MONTH)
    fun prevMonth() = move(-1, DateTimeUnit.MONTH)
    fun nextYear() = move(1, DateTimeUnit.YEAR)
    fun prevYear() = move(-1, DateTimeUnit.YEAR)

    // Month and year steps keep the day, or the month's last day where it is shorter.
    private fun move(count: Int, unit: DateTimeUnit.DateBased) {
        selectedDate = selectedDate.plus(count, unit)
    }

    /** Opens the editor on a new event on [date]. */
    fun startNewEvent(date: LocalDate) {
        open(EventSeries(UUID.randomUUID().toString(), "", date), isNew = true)
    }

    /** Opens the editor on [event]. */
    fun editEvent(event: EventSeries) = open(event, isNew = false)

    private fun open(event: EventSeries, isNew: Boolean) {
        editing = event
        editingIsNew = isNew
        editorMessage = null
    }

    /** Saves [event] and closes the editor; an empty title is refused with a message. */
    fun saveEvent(event: EventSeries): Boolean {
        if (event.title.isBlank()) {
            editorMessage = "Give the event a title before saving it."
            return false
        }
        repository.edit(CalendarEdit.Save(event.copy(title = event.title.trim())))
        editing = null
        return true
    }

    /** Deletes the event in the editor and closes it. */
    fun deleteEditing() {
        editing?.let { repository.edit(CalendarEdit.Delete(it.id)) }
        editing = null
    }

    fun cancelEdit() {
        editing = null
        editorMessage = null
    }

    /** Reads a calendar file and walks its events, one at a time, with Import or Skip. */
    fun startIcsFileImportPreview(text: String) {
        val events = IcsReader.read(text)
        importEvents = events
        importIndex = 0
        importMessage = if (events.isEmpty()) "This file has no event to import." else null
    }

    /** The event the import preview shows, or null when it is done. */
    val importing: EventSeries? get() = importEvents.getOrNull(importIndex)

    fun importCurrent() {
        importing?.let { repository.edit(CalendarEdit.Save(it)) }
        importIndex++
    }

    fun skipCurrent() {
        importIndex++
    }

    fun dismissImportMessage() {
        importMessage = null
    }

    /** Shows the invite in [fragment]; one that does not parse opens nothing. */
    fun openReceivedInvite(fragment: String) {
        invite = EventShareLink.parse(fragment) ?: return
    }

    /** Add to Calendar: keeps the event as the sender's and answers Accepted. */
    fun acceptInvite() {
        val link = invite ?: return
        repository.edit(CalendarEdit.Save(link.event.copy(organizer = link.from)))
        repository.edit(CalendarEdit.Respond(link.event.id, EventResponse.Accepted))
        invite = null
    }

    fun dismissInvite() {
        invite = null
    }

    /** Re-reads the OS calendar every minute until stopped. */
    fun startOsCalendarObserver() {
        if (observer != null) return
        observer = scope.launch {
            while (true) {
                delay(60_000)
                repository.resyncOsCalendar()
            }
        }
    }

    fun stopOsCalendarObserver() {
        observer?.cancel()
        observer = null
    }

    /** Re-reads the OS calendar now, once the observer runs (the calendar has arrived). */
    fun resyncOsCalendarIfEnabled() {
        if (observer != null) repository.resyncOsCalendar()
    }
}
