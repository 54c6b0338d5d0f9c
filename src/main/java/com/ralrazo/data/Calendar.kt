package com.ralrazo.data

import com.ralrazo.models.AppEventDefaults
import com.ralrazo.models.EventResponse
import com.ralrazo.models.EventSeries
import com.ralrazo.models.OccurrenceKey
import com.ralrazo.models.Tag
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.serialization.Serializable

/** A whole calendar: its events and the settings and answers that go with them. */
@Serializable
data class CalendarData(
    val events: List<EventSeries> = emptyList(),
    val defaults: AppEventDefaults = AppEventDefaults(),
    val responses: Map<String, EventResponse> = emptyMap(),
    val completed: Set<OccurrenceKey> = emptySet(),
    val tags: List<Tag> = emptyList(),
    val country: String? = null,
    val selfMemberId: String? = null,
)

/** One change to a calendar: made here, and sent to the phone as it is. */
@Serializable
sealed interface CalendarEdit {
    /** Adds [event], or replaces the event with its id. */
    @Serializable
    data class Save(val event: EventSeries) : CalendarEdit

    /** Removes the event with [id]. */
    @Serializable
    data class Delete(val id: String) : CalendarEdit

    /** Answers the shared event with [id]. */
    @Serializable
    data class Respond(val id: String, val response: EventResponse) : CalendarEdit

    /** Sets the calendar's default alerts. */
    @Serializable
    data class SetDefaults(val defaults: AppEventDefaults) : CalendarEdit

    /** Sets the calendar's tags. */
    @Serializable
    data class SetTags(val tags: List<Tag>) : CalendarEdit

    /** Sets the calendar's country. */
    @Serializable
    data class SetCountry(val country: String?) : CalendarEdit
}

/** This calendar with [edit] applied. */
fun CalendarData.apply(edit: CalendarEdit): CalendarData = when (edit) {
    is CalendarEdit.Save -> copy(
        events = if (events.any { it.id == edit.event.id }) {
            events.map { if (it.id == edit.event.id) edit.event else it }
        } else {
            events + edit.event
        },
    )
    is CalendarEdit.Delete -> copy(events = events.filterNot { it.id == edit.id })
    is CalendarEdit.Respond -> copy(responses = responses + (edit.id to edit.response))
    is CalendarEdit.SetDefaults -> copy(defaults = edit.defaults)
    is CalendarEdit.SetTags -> copy(tags = edit.tags)
    is CalendarEdit.SetCountry -> copy(country = edit.country)
}

/** Where the app reads its calendar from and sends its edits to. */
interface EventRepository {
    val calendar: StateFlow<CalendarData>

    fun edit(edit: CalendarEdit)

    /** Re-read the operating system's calendar, where there is one. */
    fun resyncOsCalendar() {}

    fun getAllRawEvents(): List<EventSeries> = calendar.value.events

    fun getAppEventDefaults(): AppEventDefaults = calendar.value.defaults

    fun eventResponses(): Map<String, EventResponse> = calendar.value.responses

    fun selfMemberId(): String? = calendar.value.selfMemberId

    fun completedOccurrences(): Set<OccurrenceKey> = calendar.value.completed
}

/** A calendar held in memory; edits apply at once. */
open class MemoryEventRepository(initial: CalendarData = CalendarData()) : EventRepository {
    private val state = MutableStateFlow(initial)
    override val calendar: StateFlow<CalendarData> get() = state

    override fun edit(edit: CalendarEdit) {
        state.update { it.apply(edit) }
    }

    /** Replaces the whole calendar, as when a snapshot arrives. */
    fun replace(data: CalendarData) {
        state.value = data
    }
}
