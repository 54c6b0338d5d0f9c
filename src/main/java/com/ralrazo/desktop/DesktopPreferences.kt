package com.ralrazo.desktop

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.ralrazo.ics.DeviceCalendarDestination
import com.ralrazo.logger.stream.DeviceCodes
import java.util.prefs.Preferences

/**
 * Settings for this desktop device, stored with [java.util.prefs.Preferences].
 *
 * The settings the UI observes are mirrored in Compose state, so changing them
 * recomposes whatever reads them; every change is also written back and flushed.
 */
object DesktopPreferences {

    /**
     * Namespaced by the platform's preferences key; builds without an app version
     * (developer runs) get a separate node so they don't touch a release's settings.
     */
    private val node: Preferences = run {
        val key = Desktop.platform.preferencesKey
        Preferences.userRoot().node(
            if (DesktopSystem.appVersion == null) "com/calendite/$key-developer" else "com/calendite/$key"
        )
    }

    private var alerts by mutableStateOf(node.getBoolean(ALERTS, true))
    private var calendarImport by mutableStateOf(node.getBoolean(CALENDAR_IMPORT, false))
    /**
     * A missing or unrecognised stored name falls back to ThisDeviceOnly.
     */
    private var destination by mutableStateOf(
        DeviceCalendarDestination.entries.firstOrNull { it.name == node.get(CALENDAR_DESTINATION, null) }
            ?: DeviceCalendarDestination.ThisDeviceOnly
    )
    private var notes by mutableStateOf<String?>(node.get(NOTES_FOLDER, null))
    private var daemon by mutableStateOf(node.getBoolean(NOTES_DAEMON, false))
    private var daemonKey by mutableStateOf(node.getBoolean(NOTES_DAEMON_KEEPS_KEY, false))

    /**
     * These are compile-time constants, so the state initializers above can use them even though
     * they are declared later.
     */
    private const val ALERTS = "alertsOnThisMac"
    private const val CALENDAR_IMPORT = "calendarImport"
    private const val CALENDAR_DESTINATION = "calendarDestination"
    private const val DELETED_CALENDAR_EVENTS = "deletedCalendarEvents"
    private const val KEPT_DELETIONS = 150
    private const val STREAM_LOGS = "streamLogs"
    private const val LOG_DEVICE_CODE = "logDeviceCode"
    private const val NOTES_FOLDER = "notesFolder"
    private const val NOTES_DAEMON = "notesDaemon"
    private const val NOTES_DAEMON_KEEPS_KEY = "notesDaemonKeepsKey"
    private const val NOTES_DAEMON_OFFERED = "notesDaemonOffered"

    var alertsOnThisDevice: Boolean
        get() = alerts
        set(value) {
            // The Compose state changes before the save, so the UI shows the new value even if
            // writing it fails.
            alerts = value
            save { putBoolean(ALERTS, value) }
        }

    var calendarImportEnabled: Boolean
        get() = calendarImport
        set(value) {
            calendarImport = value
            save { putBoolean(CALENDAR_IMPORT, value) }
        }

    var calendarDestination: DeviceCalendarDestination
        get() = destination
        set(value) {
            destination = value
            save { put(CALENDAR_DESTINATION, value.name) }
        }

    /** Removed from the stored preferences when set to null. */
    var notesFolder: String?
        get() = notes
        set(value) {
            notes = value
            save {
                // Preferences.put rejects a null value, so a cleared folder is removed instead.
                if (value == null) remove(NOTES_FOLDER) else put(NOTES_FOLDER, value)
            }
        }

    var notesDaemonEnabled: Boolean
        get() = daemon
        set(value) {
            daemon = value
            save { putBoolean(NOTES_DAEMON, value) }
        }

    var notesDaemonKeepsKey: Boolean
        get() = daemonKey
        set(value) {
            daemonKey = value
            save { putBoolean(NOTES_DAEMON_KEEPS_KEY, value) }
        }

    /**
     * Read from the node on every access and not mirrored in Compose state, so a change does not
     * recompose its readers.
     */
    var notesDaemonOffered: Boolean
        get() = node.getBoolean(NOTES_DAEMON_OFFERED, false)
        set(value) {
            save { putBoolean(NOTES_DAEMON_OFFERED, value) }
        }

    /**
     * Like notesDaemonOffered, this is read straight from the node and is not observable.
     */
    var streamLogs: Boolean
        get() = node.getBoolean(STREAM_LOGS, false)
        set(value) {
            save { putBoolean(STREAM_LOGS, value) }
        }

    /**
     * This device's own four-character code, created the first time anything asks
     * for it and then the same one every time. A stored value that isn't a valid
     * code is replaced with a fresh one.
     */
    val logDeviceCode: String
        get() = node.get(LOG_DEVICE_CODE, null)
            ?.takeIf { code -> code.length == 4 && code.all { it in "23456789ABCDEFGHJKMNPQRSTWXYZ" } }
            ?: DeviceCodes.random().also { fresh -> save { put(LOG_DEVICE_CODE, fresh) } }

    /**
     * The set loses the oldest-first order, so it only suits membership checks.
     */
    val deletedCalendarEvents: Set<String>
        get() = deletedInOrder().toSet()

    /**
     * Moves [id] to the end of the remembered deletions, keeping only the most
     * recent [KEPT_DELETIONS].
     */
    fun rememberDeletedCalendarEvent(id: String) {
        // Subtracting id before appending moves a repeated id to the end instead of duplicating
        // it; takeLast then drops the oldest, so with 150 stored, remembering a new id discards
        // the first one.
        val all = (deletedInOrder() - id + id).takeLast(KEPT_DELETIONS)
        save { put(DELETED_CALENDAR_EVENTS, all.joinToString("\n")) }
    }

    /** Stored as one newline-separated value, oldest first. */
    private fun deletedInOrder(): List<String> =
        node.get(DELETED_CALENDAR_EVENTS, "")
            .split('\n')
            .filter { it.isNotBlank() }

    /** Applies [write] to the node and flushes it; a failure is only reported on stderr. */
    private fun save(write: Preferences.() -> Unit) {
        // Catches failures from both the write and the flush, so save never throws.
        runCatching {
            node.write()
            node.flush()
        }.onFailure {
            System.err.println("Calendite: could not save a preference: ${it.message}")
        }
    }
}
