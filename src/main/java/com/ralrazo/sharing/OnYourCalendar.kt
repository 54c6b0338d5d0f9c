package com.ralrazo.sharing

import com.ralrazo.models.EventResponse
import com.ralrazo.models.EventSeries

/** Which events are on your calendar, and so may ring. */
object OnYourCalendar {
    /** Own events ring; one shared by another member rings only once answered Accepted. */
    fun rings(event: EventSeries, self: String?, responses: Map<String, EventResponse>): Boolean =
        event.organizer == null || event.organizer == self || responses[event.id] == EventResponse.Accepted
}
