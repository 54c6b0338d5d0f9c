/*
 * Composes the desktop application: a main window and, while a remembered flag is true, a logs
 * window. The menu bar's first callback sets that flag, and the first callback passed to
 * LogsWindow clears it.
 */
package com.ralrazo.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.rememberWindowState

import java.awt.Dimension

/** Hosts the desktop window and, when opened, the logs window. */
internal object ComposableSingletonsDesktopMainKt {
    internal val desktopApp: @Composable ApplicationScope.() -> Unit =
        @Composable {
            // Starts false, so the logs window appears only after the menu callback sets it.
            val logsOpen = remember { mutableStateOf(false) }
            if (logsOpen.value) LogsWindow(remember { { logsOpen.value = false } }, remember(this) { this::exitApplication })
            val windowState = rememberWindowState(size = DpSize(1200.dp, 820.dp), position = WindowPosition.Aligned(Alignment.Center))
            // Keyed on the application scope, so recompositions reuse one exit reference, which
            // the main window and the menu bar share.
            val exitApp = remember(this) { this::exitApplication }
            Window(onCloseRequest = exitApp, state = windowState, title = "Calendite", icon = remember { appIcon() }, content = {
                window.minimumSize = Dimension(720, 560)
                CalenditeMenuBar(remember { { logsOpen.value = true } }, exitApp)
                WithoutTitleBar { DesktopClientApp(window) }
            })
        }
}
