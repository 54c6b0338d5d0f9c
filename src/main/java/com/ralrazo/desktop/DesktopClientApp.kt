package com.ralrazo.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.awt.ComposeWindow
import com.ralrazo.App
import com.ralrazo.CalendarState
import com.ralrazo.CalenditeTheme
import com.ralrazo.alertaction.LocalAlertDevices
import com.ralrazo.data.EventRepository
import com.ralrazo.ics.DeviceCalendarChoice
import com.ralrazo.ics.DeviceCalendarDestination
import com.ralrazo.ics.LocalDeviceCalendarChoice
import com.ralrazo.linked.ClientVault
import com.ralrazo.linked.IdleLock
import com.ralrazo.linked.LinkCeremony
import com.ralrazo.linked.LinkedNotes
import com.ralrazo.linked.LinkedSyncRuntime
import com.ralrazo.linked.UnlockCeremony
import com.ralrazo.logger.viewer.LocalLogsViewerHost
import com.ralrazo.notes.DesktopNotesLocation
import com.ralrazo.notes.NotesWindowRunner
import com.ralrazo.notes.TemplateRenderer
import com.ralrazo.sharing.relay.SyncServerChoice
import com.ralrazo.sharing.relay.sharingHttpClient
import com.ralrazo.sharing.sync.DeviceInfo
import com.ralrazo.sharing.sync.InMemoryLaneStore
import com.ralrazo.ui.screens.weblink.LinkScreen
import com.ralrazo.ui.screens.weblink.LinkUiState
import com.ralrazo.ui.screens.weblink.LocalLinkWording
import com.ralrazo.ui.shell.LocalCalendarArrival
import com.ralrazo.ui.shell.LocalSyncNow
import java.awt.Frame
import java.io.File
import kotlin.time.Duration.Companion.minutes
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.swing.Swing
import kotlinx.datetime.LocalDate

/**
 * The calendar on desktop is always a linked client:
 *
 * ```
 * vault → NOTES (LinkedNotes) → SYNC (LinkedSyncRuntime) → THE APP
 * ```
 *
 * The first screen is chosen by what is on this computer:
 *  - nothing on this computer    → the link ceremony;
 *  - a sealed identity is present → offer to unlock.
 */
@Composable
fun DesktopClientApp(window: ComposeWindow) {
    val vault = DesktopSharing.vault
    val lifeState = remember {
        // A vault already on disk means an identity to unlock; otherwise this computer must be
        // linked.
        mutableStateOf(if (vault.exists) Life.Locked else Life.Linking)
    }
    var life by lifeState
    /** Bumped by Start over so the calendar is rebuilt fresh after startOver. */
    val sessionState = remember { mutableIntStateOf(0) }
    val session by sessionState

    // The logs viewer host is switched off on desktop.
    CompositionLocalProvider(
        LocalLinkWording provides Desktop.platform.linkWording,
        LocalLogsViewerHost provides null,
    ) {
        // Bumping session discards every ceremony, notes and runtime remembered below, so Start
        // over rebuilds them from scratch even when life lands on the same branch.
        key(session) {
            when (life) {
                Life.Linking ->
                    BelowTitleBar {
                        Linking(onLinked = { life = Life.Calendar })
                    }
                Life.Locked ->
                    BelowTitleBar {
                        Unlocking(
                            onUnlocked = { life = Life.Calendar },
                            onForget = {
                                forgetThisComputer()
                                life = Life.Linking
                            },
                        )
                    }
                Life.Calendar ->
                    key(DesktopPreferences.notesFolder) {
                        Calendar(
                            window = window,
                            onLocked = { life = Life.Locked },
                            onStartOver = { startOver(sessionState, lifeState) },
                        )
                    }
            }
        }
    }
}

/** The link ceremony for a computer with nothing on it yet. */
@Composable
private fun Linking(onLinked: () -> Unit) {
    CalenditeTheme {
        val ceremony =
            remember {
                LinkCeremony(
                    DesktopSharing.scope,
                    DesktopSharing.store,
                    DesktopSharing.vault,
                    DesktopSharing.provider,
                    DesktopSystem.installId,
                )
            }
        // The ceremony runs for as long as this screen is composed and is cancelled when it
        // leaves.
        LaunchedEffect(ceremony) { ceremony.run() }
        LinkScreen(
            state = ceremony.state,
            keepLinked = ceremony.keepLinked,
            onKeepLinkedChange = { ceremony.keepLinked = it },
            onWarmUpLink = ceremony::warmUpLink,
            onLinked,
            ceremony::answer,
        )
    }
}

/**
 * The offer to unlock. `onForget` is a visible way off: forget this
 * computer and go back to the link ceremony.
 */
@Composable
private fun Unlocking(
    onUnlocked: () -> Unit,
    onForget: () -> Unit,
) {
    CalenditeTheme {
        val ceremony =
            remember {
                UnlockCeremony(
                    DesktopSharing.scope,
                    DesktopSharing.vault,
                    DesktopSharing.provider,
                    { SyncServerChoice.defaultRelayUrl() },
                )
            }
        LaunchedEffect(ceremony) { ceremony.run() }
        // An unlock shows the calendar.
        LaunchedEffect(ceremony.state) {
            // Keyed on the state, so it runs again on every state change and moves on only once
            // the state is Unlocked.
            if (ceremony.state == LinkUiState.Unlocked) onUnlocked()
        }
        LinkScreen(
            state = ceremony.state,
            keepLinked = true,
            onKeepLinkedChange = {},
            onWarmUpLink = {},
            onUnlocked,
            ceremony::answer,
            onForgetThisComputer = onForget,
        )
    }
    DisposableEffect(Unit) {
        // The menu's forget action points at this offer only while it is shown, and it is cleared
        // when the offer leaves.
        DesktopMenuActions.forgetThisComputer = onForget
        onDispose { DesktopMenuActions.forgetThisComputer = null }
    }
}

/**
 * NOTES first, then SYNC (the repository swap), then THE APP — in that
 * order, so `App` sees the composited repository from the first frame.
 */
@Composable
private fun Calendar(
    window: ComposeWindow,
    onLocked: () -> Unit,
    onStartOver: () -> Unit,
) {
    val vault = DesktopSharing.vault

    val notes =
        remember {
            val folder = DesktopPreferences.notesFolder
            LinkedNotes.forClient(
                vault,
                DesktopSharing.provider,
                notesFolder = folder?.let { DesktopNotesLocation(File(it)) },
                notesFolderForScanning = folder,
            )
        }

    // SYNC. Lanes and snapshots are kept in the vault only while it is
    // unlocked; otherwise lanes live in memory for this session.
    val runtime =
        remember {
            // Read once when the runtime is built: it picks vault-backed or in-memory lanes, and
            // whether a snapshot keeper exists. It is also what the device reports as sealed keys
            // and a 15-minute auto-lock.
            val restartSafe = vault.isUnlocked
            val notesVault = notes.windowVault
            // There is no notes window job when LinkedNotes has no window vault.
            val notesWindow: (suspend (EventRepository, LocalDate) -> Unit)? =
                if (notesVault != null) {
                    { events, today ->
                        NotesWindowRunner(events, notes.store, notesVault, notes.generated, TemplateRenderer())
                            .run(today)
                    }
                } else {
                    null
                }
            LinkedSyncRuntime(
                store = DesktopSharing.store,
                provider = DesktopSharing.provider,
                scope = DesktopSharing.scope,
                http = sharingHttpClient(),
                laneStore =
                    if (restartSafe) {
                        { key -> vault.laneStore(key) }
                    } else {
                        { key -> InMemoryLaneStore(key) }
                    },
                snapshotKeeper = if (restartSafe) vault.snapshotKeeper() else null,
                deviceInfo = {
                    DeviceInfo.ofDesktopApp(
                        appName = Desktop.platform.appName,
                        appVersion = DesktopSystem.appVersion,
                        platformDescription = DesktopSystem.description,
                        keysAreSealedToDisk = restartSafe,
                        autoLockMinutes = IDLE_LOCK_AFTER.inWholeMinutes.toInt().takeIf { restartSafe },
                        installId = DesktopSystem.installId,
                    )
                },
                // Ending the session locks an unlocked vault; otherwise
                // the app starts over.
                onStopSharing = {
                    if (vault.isUnlocked) {
                        vault.lock()
                        onLocked()
                    } else {
                        onStartOver()
                    }
                },
                onForgetThisComputer = {
                    forgetThisComputer()
                    onStartOver()
                },
                isFocused = { window.isVisible && (window.extendedState and Frame.ICONIFIED) == 0 },
                // Calls onReturn when the window comes back; the returned
                // function stops listening.
                onFocused = { onReturn ->
                    // Fires whenever the window becomes active again or is restored from the
                    // taskbar.
                    val listener = CalendarWindowListener(onReturn)
                    window.addWindowListener(listener)
                    val stopListening = { window.removeWindowListener(listener) }
                    stopListening
                },
                onNotesChanged = notes::sync,
                notesWindow = notesWindow,
            )
        }
    // Keyed on runtime, so each runtime is started once, after the background sync has been told.
    LaunchedEffect(runtime) {
        // The background sync is told first, then the runtime starts.
        Desktop.platform.backgroundSync?.appStartedSyncing(vault)
        runtime.start()
    }

    // The OS calendar, when this platform has one.
    val deviceCalendar = Desktop.platform.deviceCalendar

    // With no device calendar this is the runtime's repository itself.
    val repository =
        remember(runtime) {
            // Remembered per runtime so the alerts and CalendarState below share this one
            // repository.
            deviceCalendar?.repository(runtime.repository, runtime.local) ?: runtime.repository
        }

    // Built over the same repository as CalendarState, so alerts follow device calendar items too;
    // the id prefix is null without a device calendar.
    val alerts =
        remember(runtime) {
            DesktopAlerts(
                repository,
                Desktop.platform.alerts,
                DesktopSharing.scope,
                deviceCalendar?.idPrefix,
            )
        }

    // One disposable owns the calendar's menu actions and alerts.
    DisposableEffect(runtime) {
        // Menu actions point at this runtime and these alerts, and are cleared on dispose so the
        // menu never reaches a discarded runtime.
        DesktopMenuActions.syncNow = runtime::syncNow
        DesktopMenuActions.lockNow = { lockNow(runtime, vault, onLocked, onStartOver) }
        DesktopMenuActions.forgetThisComputer = { forgetNow(alerts, runtime, onStartOver) }
        DesktopMenuActions.refreshAlerts = alerts::refresh
        DesktopMenuActions.shareNotesNow = { runtime.repository.checkNotes() }
        alerts.start()
        // Clears the menu actions, stops alerts and sync, and tells the background sync.
        CalendarDisposeRuntime(alerts, runtime)
    }

    // The idle cap: lock once the user has been idle for IDLE_LOCK_AFTER.
    if (vault.isUnlocked) {
        // Only an unlocked vault gets the idle lock. Keyed on runtime, so a new runtime restarts
        // the idle wait, and leaving Calendar cancels it.
        LaunchedEffect(runtime) {
            IdleLock.awaitIdle(IDLE_LOCK_AFTER)
            lockNow(runtime, vault, onLocked, onStartOver)
        }
    }

    val state =
        remember(runtime) {
            // Scheduling runs on the Swing thread, the same thread as the window and menu.
            CalendarState(
                repository,
                scheduleDispatcher = Dispatchers.Swing,
            )
        }

    DisposableEffect(state) {
        // The menu and incoming links reach the calendar only while this state is composed.
        DesktopMenuActions.calendar = state
        DesktopLinks.calendarOpened(state)
        onDispose { DesktopMenuActions.calendar = null }
    }
    if (deviceCalendar != null) {
        // The OS calendar observer starts once sync has settled.
        DisposableEffect(state) { onDispose { state.stopOsCalendarObserver() } }
        LaunchedEffect(state) {
            // Suspends until the runtime's first sync has settled, with or without changes; the
            // observer and resync never start before that.
            runtime.settled.first { it != null }
            state.startOsCalendarObserver()
            state.resyncOsCalendarIfEnabled()
        }
    }

    // Where imported OS calendar items go; choosing a destination resyncs.
    val choice =
        remember(state) {
            // With no importing device calendar, the choice is null and no destination is offered.
            val calendar = deviceCalendar?.takeIf { it.canImport }
            calendar?.let {
                DeviceCalendarChoice(
                    osCalendarName = it.label,
                    detail = it.detail,
                    thisDevice = Desktop.platform.linkWording.thisDevice,
                    current = { DesktopPreferences.calendarDestination },
                    chooseCurrent = { destination: DeviceCalendarDestination ->
                        DesktopPreferences.calendarDestination = destination
                        state.resyncOsCalendarIfEnabled()
                    },
                )
            }
        }

    CompositionLocalProvider(
        LocalSyncNow provides runtime::syncNow,
        LocalCalendarArrival provides runtime.arrival,
        LocalDeviceCalendarChoice provides choice,
        LocalAlertDevices provides DesktopAlertDevices,
    ) {
        val requestAccess =
            remember(deviceCalendar) {
                { done: (Boolean) -> Unit ->
                    if (deviceCalendar != null) deviceCalendar.requestAccess(done) else done(false)
                }
            }
        App(
            state = state,
            onRequestCalendarAccess = requestAccess,
            notesStore = notes.store,
        )
    }
}

/** Drops the session and returns to the link ceremony, rebuilding every screen below. */
internal fun startOver(session: MutableIntState, life: MutableState<Life>) {
    // The session is dropped before the key bump, so rebuilt screens never see it.
    DesktopSharing.forgetSession()
    session.intValue++
    life.value = Life.Linking
}

/**
 * The session ends first; then the vault either locks (a reopenable identity → the offer) or,
 * with nothing unlocked, the app starts over.
 */
internal fun lockNow(runtime: LinkedSyncRuntime, vault: ClientVault, onLocked: () -> Unit, onStartOver: () -> Unit) {
    // Sync stops before the vault locks, so the runtime never keeps working after the keys are
    // locked.
    runtime.stop()
    // A vault that is not unlocked holds nothing to reopen, so the app starts over instead of
    // showing the unlock offer.
    if (vault.isUnlocked) {
        vault.lock()
        onLocked()
    } else {
        onStartOver()
    }
}

/** Alerts and sync stop before the vault is forgotten, then the app returns to the link ceremony. */
internal fun forgetNow(alerts: DesktopAlerts, runtime: LinkedSyncRuntime, onStartOver: () -> Unit) {
    alerts.stop()
    runtime.stop()
    forgetThisComputer()
    onStartOver()
}

/**
 * "Forget this computer": the background sync, the alerts, legacy note
 * copies and finally the vault.
 */
private fun forgetThisComputer() {
    // The background sync is retired first.
    Desktop.platform.backgroundSync?.forget()
    // Scheduled alerts and old note copies go before the vault, which is forgotten last and only
    // if it exists.
    DesktopAlerts.takeDownAll(Desktop.platform.alerts)
    DesktopNotes.forgetLegacyCopies()
    if (DesktopSharing.vault.exists) DesktopSharing.vault.forget()
}

/** Idle, not wall-clock: the time without input before the vault locks. */
private val IDLE_LOCK_AFTER = 15.minutes
