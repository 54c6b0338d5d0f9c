package com.ralrazo.desktop

import com.ralrazo.logger.TraceSources
import com.ralrazo.logger.stream.LogStreamServer
import com.ralrazo.logger.stream.LogStreamStatus
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * Streams this desktop's diagnostics records to the web log viewer through a
 * [LogStreamServer], and mirrors the server's state in [status].
 */
object DesktopLogStreaming {

    /**
     * The SupervisorJob keeps one failed collector from cancelling the whole scope and any later
     * mirror.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private var server: LogStreamServer? = null
    private var statusMirror: Job? = null
    private val _status = MutableStateFlow<LogStreamStatus>(LogStreamStatus.Off)

    val status: StateFlow<LogStreamStatus> get() = _status

    /** This device's log-stream code, kept in [DesktopPreferences]. */
    val deviceCode: String get() = DesktopPreferences.logDeviceCode

    /**
     * Only a stored true is acted on; a stored false leaves the status at Off.
     */
    fun applyPersistedState() {
        if (DesktopPreferences.streamLogs) setEnabled(true)
    }

    /** Remembers the choice for the next launch, then starts or stops the server. */
    fun setEnabled(enabled: Boolean) {
        DesktopPreferences.streamLogs = enabled
        if (enabled) start() else stop()
    }

    private fun start() {
        // Calling this again while a server exists does nothing.
        if (server != null) return
        // New viewers get the last 1024 trace lines; with DROP_OLDEST, tryEmit never fails or
        // blocks, and the oldest lines go first.
        val traces = MutableSharedFlow<String>(replay = 1024, extraBufferCapacity = 256, onBufferOverflow = BufferOverflow.DROP_OLDEST)
        TraceSources.installAll(
            DesktopSharing.provider::sha256,
            { traces.tryEmit(it) },
        )
        val code = deviceCode
        val newServer = LogStreamServer(
            recent = { DesktopDiagnostics.store.recent(it) },
            live = DesktopDiagnostics.liveRecords,
            deviceName = DesktopSystem.computerName,
            deviceCode = code,
            appName = LINKED_CLIENT_APP,
            calendarId = { 0L },
            advertise = { port -> advertise("Calendite ${DesktopSystem.computerName} ($code)".take(60), port) },
            extraLines = traces,
            preferredPort = PREFERRED_PORT,
        )
        server = newServer
        statusMirror = scope.launch { newServer.status.collect { _status.value = it } }
        newServer.start()
    }

    private fun stop() {
        TraceSources.uninstallAll()
        // The mirror is cancelled before the server stops, so the server's own stop states cannot
        // overwrite the Off set below.
        statusMirror?.cancel()
        statusMirror = null
        server?.stop()
        server = null
        _status.value = LogStreamStatus.Off
    }

    /**
     * Advertises the log stream on [port] over Bonjour with macOS's `dns-sd`. The
     * name and the other values reach the script as positional parameters, never
     * interpolated into it, so they can't break or inject into the command line.
     * A watchdog shell ends the advertisement once this JVM's pid is gone.
     *
     * Returns a function that withdraws the advertisement; it does nothing when
     * not on macOS or when the process can't be started.
     */
    private fun advertise(name: String, port: Int): () -> Unit {
        if (!DesktopSystem.isMac) return {}
        // "sh" fills $0, so the name, service type, port and pid become $1 to $4. `kill -0` only
        // checks that the pid is alive, once a second.
        val watchdog = listOf("/bin/sh", "-c",
            "dns-sd -R \"\$1\" \"\$2\" local \"\$3\" >/dev/null 2>&1 &\n" +
            "advert=\$!\n" +
            "trap 'kill \$advert; exit 0' TERM\n" +
            "while kill -0 \"\$4\" 2>/dev/null; do sleep 1; done\n" +
            "kill \$advert",
            "sh", name, SERVICE_TYPE, port.toString(), ProcessHandle.current().pid().toString(),
        )
        val process = runCatching {
            ProcessBuilder(watchdog).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start()
        }.getOrNull() ?: return {}
        // Destroying the watchdog sends it TERM, whose trap kills `dns-sd`; the
        // shutdown hook does the same when the app quits.
        val cleanup = Thread { process.destroy() }
        Runtime.getRuntime().addShutdownHook(cleanup)
        return {
            process.destroy()
            // removeShutdownHook throws once shutdown has begun, and that failure is ignored.
            runCatching { Runtime.getRuntime().removeShutdownHook(cleanup) }
        }
    }

    private const val SERVICE_TYPE = "_calendite-logs._tcp"
    private const val LINKED_CLIENT_APP = "calendite-web"

    const val PREFERRED_PORT = 9978
}
