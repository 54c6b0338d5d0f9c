package com.ralrazo.desktop

import androidx.compose.runtime.Composable
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyShortcut
import androidx.compose.ui.window.FrameWindowScope
import androidx.compose.ui.window.MenuBar
import androidx.compose.ui.window.MenuScope
import com.ralrazo.CalendarState
import com.ralrazo.CalendarViewMode
import com.ralrazo.Tab
import java.awt.Frame
import java.io.File
import javax.swing.JOptionPane
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The window's menu bar — File, View, Go, Calendar, Settings, Developer
 * (developer builds), Window (macOS) and Help.
 *
 * - **File** — New Event (⌘N) and **Import Calendar File…** (⌘O), which opens
 *   a native file picker for a calendar file and walks a per-event import
 *   preview. Exit on Windows & Linux.
 *
 * All item labels are static English text, so they do *not* go through the
 * Compose-resource localization system.
 */
@Composable
fun FrameWindowScope.CalenditeMenuBar(
    onShowLogs: () -> Unit,
    onQuit: () -> Unit,
) {
    val calendar = DesktopMenuActions.calendar
    MenuBar {
        // File — the document-open item plus, on Windows & Linux, Exit.
        // (Lock Calendite and Forget <this device>… live on the Calendar menu
        // — see CalendarItems.)
        Menu("File") { FileItems(calendar, onQuit) }

        Menu("View") { ViewItems(calendar) }

        // Go — navigation (⌘← / ⌘→ / ⌘T).
        Menu("Go") { GoItems(calendar) }

        // Calendar — the sync verbs (Sync Now, Lock Calendite, Forget
        // <this device>…).
        Menu("Calendar") { CalendarItems() }

        // Settings — the five Settings-page rows plus the per-device alerts
        // switch and the notes-folder chooser.
        Menu("Settings") { SettingsItems(calendar) }

        // The Developer menu shows only in developer builds (no app version).
        if (DesktopSystem.appVersion == null) {
            Menu("Developer") { DeveloperItems(onShowLogs) }
        }

        // Window — Minimise and Zoom, macOS only.
        if (DesktopSystem.isMac) {
            Menu("Window") { WindowItems(window) }
        }

        // Help — see HelpItems.
        Menu("Help") { HelpItems(calendar) }
    }
}

/**
 * Builds a Command (macOS) / Ctrl (Windows & Linux) shortcut.
 *
 * On macOS the menu renders `⌘`, on Windows it's `Ctrl`.
 */
fun command(key: Key, shift: Boolean = false, alt: Boolean = false): KeyShortcut =
    if (DesktopSystem.isMac) KeyShortcut(key, meta = true, shift = shift, alt = alt)
    else KeyShortcut(key, ctrl = true, shift = shift, alt = alt)

/** File ▸ {New Event, Import Calendar File…, —, Exit}. */
@Composable
private fun MenuScope.FileItems(calendar: CalendarState?, onQuit: () -> Unit) {
    // Without a calendar these items are disabled.
    Item("New Event", enabled = calendar != null, shortcut = command(Key.N)) {
        // The new event starts on whichever date is currently selected.
        calendar?.let { it.startNewEvent(it.selectedDate) }
    }
    Item("Import Calendar File…", enabled = calendar != null, shortcut = command(Key.O)) {
        calendar?.let(::importCalendarFile)
    }
    if (!DesktopSystem.isMac) {
        Separator()
        Item("Exit", onClick = onQuit)
    }
}

/**
 * File ▸ Import Calendar File… — picks and reads a calendar file off the UI
 * thread, then walks the per-event import preview. Cancel, a non-calendar
 * file or an unreadable file is a silent no-op.
 */
private fun importCalendarFile(state: CalendarState) {
    DesktopSharing.scope.launch {
        // The picker and the read both block, so they stay off the UI thread. A null result skips
        // the preview.
        val text = withContext(Dispatchers.IO) { chooseCalendarFile() }
            ?: return@launch
        state.startIcsFileImportPreview(text)
    }
}

/**
 * Opens the platform's calendar-file picker, then reads the chosen file.
 * Blocking. Returns `null` when the picker is cancelled, the file isn't a
 * calendar file, or it can't be read.
 */
internal fun chooseCalendarFile(): String? {
    val chosen = Desktop.platform.chooseCalendarFile() ?: return null
    val file = File(chosen)
    // Only calendar files are read; anything else is dropped.
    if (!file.name.isCalendarFile()) return null
    // Any exception while reading becomes null, so a vanished or unreadable file ends the import
    // silently.
    return runCatching { file.readText() }.getOrNull()
}

/** View ▸ {Day, Week, Month, Year, Events}, Show Day Rail. */
@Composable
private fun MenuScope.ViewItems(calendar: CalendarState?) {
    val modes = listOf(CalendarViewMode.Day, CalendarViewMode.Week, CalendarViewMode.Month, CalendarViewMode.Year)
    modes.forEach { mode ->
        RadioButtonItem(
            mode.name,
            selected = calendar?.currentTab == Tab.Calendar && calendar.calendarViewMode == mode,
            enabled = calendar != null,
            shortcut = command(viewKey(mode)),
        ) {
            // The tab switch comes first so that picking a mode from another tab actually shows
            // it. Selected needs both the tab and the mode to match.
            calendar?.navigateTo(Tab.Calendar)
            calendar?.calendarViewMode = mode
        }
    }
    // Events joins the modes above as a radio item.
    RadioButtonItem(
        "Events",
        selected = calendar?.currentTab == Tab.Events,
        enabled = calendar != null,
        shortcut = command(Key.Five),
    ) {
        calendar?.navigateTo(Tab.Events)
    }
    Separator()
    // Ticking shows the day rail; unticking hides it.
    CheckboxItem(
        "Show Day Rail",
        checked = calendar != null && !calendar.dayRailHidden,
        enabled = calendar != null && calendar.hasDayRailToShow(),
    ) { shown ->
        calendar?.setDayRailHidden(!shown)
    }
}

/**
 * The day rail has no place in Week or Year view, so Show Day Rail is
 * disabled there.
 */
private fun CalendarState.hasDayRailToShow(): Boolean =
    calendarViewMode != CalendarViewMode.Week && calendarViewMode != CalendarViewMode.Year

/** View's number-row shortcuts: 1-4 map Day/Week/Month/Year. */
private fun viewKey(mode: CalendarViewMode): Key = when (mode) {
    // viewKey is an exhaustive when expression, so a new CalendarViewMode won't compile until it
    // gets a key. Five is already taken by Events.
    CalendarViewMode.Day -> Key.One
    CalendarViewMode.Week -> Key.Two
    CalendarViewMode.Month -> Key.Three
    CalendarViewMode.Year -> Key.Four
}

/** Go ▸ {Today, Previous, Next}. */
@Composable
private fun MenuScope.GoItems(calendar: CalendarState?) {
    Item("Today", enabled = calendar != null, shortcut = command(Key.T)) {
        // Today switches to the Calendar tab unless the Events list is showing.
        if (calendar != null && calendar.currentTab != Tab.Events) {
            // On the Events tab, goToToday still runs but the tab is left alone.
            calendar.navigateTo(Tab.Calendar)
        }
        calendar?.goToToday()
    }
    // ⌘← / ⌘→ navigate relative to the active view mode — the calendar's
    // day / week / month / year cursor — so the items gate on the Calendar tab.
    val onCalendar = calendar?.currentTab == Tab.Calendar
    // onCalendar is false when calendar is null, because null never equals Tab.Calendar.
    Item("Previous", enabled = onCalendar, shortcut = command(Key.DirectionLeft)) {
        calendar?.step(forward = false)
    }
    Item("Next", enabled = onCalendar, shortcut = command(Key.DirectionRight)) {
        calendar?.step(forward = true)
    }
}

/**
 * Advances/retreats the calendar cursor by one unit of the active view mode.
 */
private fun CalendarState.step(forward: Boolean) {
    // Each branch moves by one unit of the current mode. For example, Month plus forward calls
    // nextMonth.
    when (calendarViewMode) {
        CalendarViewMode.Day -> if (forward) nextDay() else prevDay()
        CalendarViewMode.Week -> if (forward) nextWeek() else prevWeek()
        CalendarViewMode.Month -> if (forward) nextMonth() else prevMonth()
        CalendarViewMode.Year -> if (forward) nextYear() else prevYear()
    }
}

/** Calendar ▸ {Sync Now, —, Lock Calendite, Forget <this device>…}. */
@Composable
internal fun MenuScope.CalendarItems() {
    val thisDevice = Desktop.platform.linkWording.thisDevice

    // Sync Now (⌘R): run the app's sync callback on the desktop scope.
    // Enabled only once a sync callback is set (see DesktopMenuActions.syncNow).
    Item("Sync Now", enabled = DesktopMenuActions.syncNow != null, shortcut = command(Key.R)) {
        // The callback is read again at click time. If it has gone null since the menu was
        // composed, the click does nothing.
        DesktopMenuActions.syncNow?.let { sync ->
            DesktopSharing.scope.launch { sync() }
        }
    }
    // A divider separates the session-ending items from the routine sync above.
    Separator()
    // Lock Calendite: ⌃⌘L on macOS, Ctrl+Shift+L elsewhere.
    val lockShortcut =
        if (DesktopSystem.isMac) KeyShortcut(Key.L, meta = true, ctrl = true) else command(Key.L, shift = true)
    Item("Lock Calendite", enabled = DesktopMenuActions.lockNow != null, shortcut = lockShortcut) {
        DesktopMenuActions.lockNow?.invoke()
    }
    // Forget <this device>: prefaced by a native alert so a stray menu click
    // can't wipe the device.
    Item(
        "Forget $thisDevice…",
        enabled = DesktopMenuActions.forgetThisComputer != null,
    ) {
        // If the callback is null, ?. stops before takeIf, so no dialog is shown. A declined
        // dialog turns the value into null, so nothing is invoked.
        DesktopMenuActions.forgetThisComputer?.takeIf { confirmForget() }?.invoke()
    }
}

/**
 * Asks before forgetting this device. "Cancel" is the default (initial-focus)
 * button, and closing the dialog counts as cancel.
 */
private fun confirmForget(): Boolean {
    val wording = Desktop.platform.linkWording
    // options[1], "Cancel", is passed as the initial value below, so it takes the initial focus.
    val options = arrayOf("Forget ${wording.thisDevice}", "Cancel")
    // This is a modal call that blocks the menu click until answered. A null parent means the
    // dialog is not owned by the window.
    val choice = JOptionPane.showOptionDialog(
        null,
        "${wording.thisDevice}'s copy of your calendar is removed, and Calendite goes back " +
            "to the Link screen. Your calendar stays on your phone.\n\n" +
            "${wording.thisDevice} stays under Linked Devices on your phone until you " +
            "unlink it there, or link ${wording.thisDeviceInText} again.",
        "Forget ${wording.thisDevice}?",
        JOptionPane.DEFAULT_OPTION,
        JOptionPane.WARNING_MESSAGE,
        null,
        options,
        options[1],
    )
    // showOptionDialog returns the index of the chosen option, and YES_OPTION is 0, so only the
    // "Forget" button (options[0]) counts. Cancel returns 1 and closing the dialog returns
    // CLOSED_OPTION (-1), and both give false.
    return choice == JOptionPane.YES_OPTION
}

/**
 * Settings ▸ the five Settings-page rows, then the per-device alerts switch
 * and the notes-folder items. Clicking a row jumps [CalendarState.currentTab]
 * to that page. No shortcuts.
 */
@Composable
private fun MenuScope.SettingsItems(calendar: CalendarState?) {
    val rows = listOf(
        "Notifications…" to Tab.NotificationSettings,
        "Overall Default Alerts…" to Tab.DefaultAlerts,
        "Country…" to Tab.CountrySettings,
        "Tags…" to Tab.Tags,
        "Calendar Sync…" to Tab.CalendarSync,
    )
    rows.forEach { (label, tab) ->
        Item(label, enabled = calendar != null) { calendar?.navigateTo(tab) }
    }
    Separator()
    // Per-device alerts switch, enabled only where the platform can deliver
    // alerts; the platform may add its own items beneath it.
    val alerts = Desktop.platform.alerts
    CheckboxItem(
        "Alerts on ${Desktop.platform.linkWording.thisDevice}",
        checked = DesktopPreferences.alertsOnThisDevice,
        enabled = alerts?.isAvailable() ?: false,
    ) { on ->
        DesktopPreferences.alertsOnThisDevice = on
        // The refresh callback is looked up when onSwitched fires, not when the menu is built.
        alerts?.onSwitched { DesktopMenuActions.refreshAlerts?.invoke() }
        // Permission is requested only when switching on. Switching off never prompts.
        if (on) DesktopPermissions.requestAlerts()
    }
    Desktop.platform.alertsMenuExtras?.invoke(this)
    Separator()
    NotesFolderItems()
    // The separator is added only when extras exist, so no divider is left hanging at the end.
    Desktop.platform.notesMenuExtras?.let { extras ->
        Separator()
        extras(this)
    }
}

/** Window ▸ {Minimise, Zoom} — macOS only. */
@Composable
private fun MenuScope.WindowItems(window: Frame) {
    Item("Minimise", shortcut = command(Key.M)) {
        // This assigns rather than ORs, so the new state value carries no maximize bits.
        window.extendedState = Frame.ICONIFIED
    }
    Item("Zoom") {
        // Both bits must be set. A window maximized on one axis only counts as not zoomed, so Zoom
        // maximizes it fully rather than restoring it.
        val zoomed = (window.extendedState and Frame.MAXIMIZED_BOTH) == Frame.MAXIMIZED_BOTH
        window.extendedState = if (zoomed) Frame.NORMAL else Frame.MAXIMIZED_BOTH
    }
}
