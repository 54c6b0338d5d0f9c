package com.ralrazo.desktop

import com.ralrazo.logger.stream.LogStreamStatus
import com.ralrazo.logger.viewer.LogsViewerHost
import dev.diagnostics.LogQuery
import dev.diagnostics.LogRecord
import java.awt.Toolkit
import java.awt.datatransfer.StringSelection
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

/**
 * The desktop Logs host: records come from the [DesktopDiagnostics] store,
 * shared text goes to the system clipboard, and log streaming is delegated to
 * [DesktopLogStreaming].
 */
internal object DesktopLogsViewerHost : LogsViewerHost {
    override fun observe(query: LogQuery): Flow<List<LogRecord>> = DesktopDiagnostics.store.observe(query)
    override suspend fun knownFilterTags(): List<String> = DesktopDiagnostics.store.filterTags()
    /**
     * Clears the whole diagnostics store, not only the records the current query shows.
     */
    override suspend fun clearAll() = DesktopDiagnostics.store.clear()
    override fun shareText(text: String) {
        // No clipboard owner is passed, so nothing is notified when other content replaces this
        // text.
        Toolkit.getDefaultToolkit().systemClipboard.setContents(StringSelection(text), null)
    }
    // No orientation to change on desktop.
    override fun requestLandscape(wanted: Boolean) {}
    override val logStreamStatus get() = DesktopLogStreaming.status
    /**
     * Requests go straight to DesktopLogStreaming, and this host keeps no state of its own.
     */
    override fun setLogStreaming(enabled: Boolean) {
        DesktopLogStreaming.setEnabled(enabled)
    }
    override val logStreamDeviceCode get() = DesktopLogStreaming.deviceCode
}
