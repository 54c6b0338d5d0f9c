package com.ralrazo.notes

import com.ralrazo.models.EventSeries
import kotlinx.datetime.LocalDate

/** The Markdown note the notes window writes for an upcoming event. */
class TemplateRenderer {
    /** The title as heading, the date and time of the occurrence on [date], an empty Notes section. */
    fun render(event: EventSeries, date: LocalDate): String {
        val time = if (event.allDay) "all day" else "at ${event.time}"
        return "# ${event.title}\n\n$date, $time\n\n## Notes\n\n"
    }
}
