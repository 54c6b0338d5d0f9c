/*
 * Builds the developer entries for a desktop window menu: a log-viewer action, a checkbox that
 * turns network log streaming on or off, a disabled status line, and a submenu for picking the
 * subscription tier. The checkbox and status line both follow the status that DesktopLogStreaming
 * publishes, so both redraw whenever it changes.
 */
package com.ralrazo.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.window.MenuScope
import com.ralrazo.entitlements.AppTier
import com.ralrazo.entitlements.Tier
import com.ralrazo.logger.stream.LogStreamStatus

/**
 * Developer-tools menu entries.
 */
@Composable
fun MenuScope.DeveloperItems(onShowLogs: () -> Unit) {
    val status by DesktopLogStreaming.status.collectAsState()
    Item(text = "Show Logs", shortcut = command(Key.L, shift = true), onClick = onShowLogs)
    // Shows as checked while streaming is Starting as well as Active, so clicking during startup
    // passes false to setEnabled.
    CheckboxItem(
        text = "Stream Logs to Network",
        checked = status is LogStreamStatus.Active || status is LogStreamStatus.Starting,
        onCheckedChange = DesktopLogStreaming::setEnabled,
    )
    // Disabled with an empty action, so it serves only as a read-only status line.
    Item(text = streamDetail(status), enabled = false, onClick = {})
    Separator()
    SubscriptionTierItems()
}

/**
 * Only Failed leaves out the device code; Active on port 8080 gives "Port 8080 · Device …".
 */
private fun streamDetail(status: LogStreamStatus): String {
    val code = "Device ${DesktopLogStreaming.deviceCode}"
    return when (status) {
        is LogStreamStatus.Off -> "Not Streaming · $code"
        is LogStreamStatus.Starting -> "Starting · $code"
        is LogStreamStatus.Active -> "Port ${status.port} · $code"
        is LogStreamStatus.Failed -> "Failed: ${status.reason}"
    }
}

@Composable
private fun MenuScope.SubscriptionTierItems() {
    // After each click the tier is read back from AppTier rather than set from the clicked option,
    // so the radio mark matches whatever AppTier stored.
    var tier by remember { mutableStateOf(AppTier.current()) }
    Menu("Subscription Tier") {
        for (option in Tier.entries) {
            RadioButtonItem(
                text = option.displayName,
                selected = tier == option,
                onClick = {
                    AppTier.set(option)
                    tier = AppTier.current()
                },
            )
        }
    }
}
