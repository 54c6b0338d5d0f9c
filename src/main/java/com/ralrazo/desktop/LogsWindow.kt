package com.ralrazo.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.rememberWindowState
import com.ralrazo.CalenditeTheme
import com.ralrazo.logger.viewer.LocalLogsViewerHost
import com.ralrazo.ui.screens.developer.LogsScreen
import java.awt.Dimension

/**
 * The logs viewer in its own native [Window]. It shows the shared [LogsScreen] with [DesktopLogsViewerHost] provided.
 * Closing this window closes only it.
 */
@Composable
internal fun LogsWindow(onClose: () -> Unit, onQuit: () -> Unit) {
  // Initial size 1100×640 dp, minimum 640×360.
  Window(
    onCloseRequest = onClose,
    state = rememberWindowState(size = DpSize(1100.dp, 640.dp)),
    title = "Calendite Logs",
  ) {
    // AWT Dimension is not in dp. Set inside the content because window exists only there.
    window.minimumSize = Dimension(640, 360)
    // The menu bar raises this window and quits the whole app, unlike onClose.
    CalenditeMenuBar(onShowLogs = { window.toFront() }, onQuit = onQuit)
    WithoutTitleBar {
      CalenditeTheme {
        // Provided inside the theme, so LogsScreen gets both the theme and the desktop host.
        CompositionLocalProvider(LocalLogsViewerHost provides DesktopLogsViewerHost) {
          // Content starts below the title bar area.
          BelowTitleBar { LogsScreen(onClose = onClose) }
        }
      }
    }
  }
}
