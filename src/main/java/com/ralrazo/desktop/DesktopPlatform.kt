package com.ralrazo.desktop

import androidx.compose.runtime.Composable
import androidx.compose.ui.window.MenuScope
import com.ralrazo.ui.screens.weblink.LinkWording

/**
 * What this distribution adds to the desktop app. A distribution
 * with nothing to add overrides only the required members.
 */
interface DesktopPlatform {
    /** What this window is called. */
    val appName: String

    /** This distribution's way of saying what is in a link. */
    val linkWording: LinkWording

    /** The preferences key, so two installations do not collide. */
    val preferencesKey: String

    /** Whatever alerts this machine is given, or none. */
    val alerts: AlertDelivery?

    /** The device's own calendar, if this machine has one. */
    val deviceCalendar: DeviceCalendar? get() = null

    /** Extra items for the notes menu, if any. */
    val notesMenuExtras: (@Composable MenuScope.() -> Unit)?
        get() = null

    /** This machine's background sync, if it has its own. */
    val backgroundSync: BackgroundSync? get() = null

    /** Choose a calendar file to import. */
    fun chooseCalendarFile(): String? = SwingPickers.chooseCalendarFile()

    /** Choose a folder. */
    fun chooseFolder(): String? = SwingPickers.chooseFolder()

    /** Called at launch. */
    fun onLaunch() {}

    /** Extra items for the alerts menu, if any. */
    val alertsMenuExtras: (@Composable MenuScope.() -> Unit)?
        get() = null
}
