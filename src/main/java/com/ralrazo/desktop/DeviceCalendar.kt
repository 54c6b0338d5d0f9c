package com.ralrazo.desktop

import com.ralrazo.data.EventRepository

/**
 * A platform device-calendar provider: a permission prompt and an [EventRepository] source.
 */
interface DeviceCalendar {
    /**
     * Display name of this platform's calendar.
     */
    val label: String
    /** One-line description of this calendar. */
    val detail: String
    /** Id prefix for this platform's calendar. */
    val idPrefix: String
    /** Whether this platform's calendar can be imported. */
    val canImport: Boolean

    /**
     * Starts the platform permission prompt; the outcome is passed to [done].
     */
    fun requestAccess(done: (Boolean) -> Unit)

    /** The repository for this platform's calendar events, built from [shared] and [local]. */
    fun repository(shared: EventRepository, local: EventRepository): EventRepository
}
