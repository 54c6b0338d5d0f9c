package com.ralrazo.ics

import androidx.compose.runtime.staticCompositionLocalOf

/** Where items imported from the operating system's calendar go. */
enum class DeviceCalendarDestination { ThisDeviceOnly, SharedCalendar }

/** The Calendar Sync page's choice of where the OS calendar's items go. */
class DeviceCalendarChoice(
    val osCalendarName: String,
    val detail: String,
    val thisDevice: String,
    val current: () -> DeviceCalendarDestination,
    val chooseCurrent: (DeviceCalendarDestination) -> Unit,
)

/** The choice, or null where this computer has no calendar of its own. */
val LocalDeviceCalendarChoice = staticCompositionLocalOf<DeviceCalendarChoice?> { null }
