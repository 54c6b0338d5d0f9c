package com.ralrazo.desktop

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.ralrazo.CalendarState
import com.ralrazo.sharing.SharingLog
import com.ralrazo.sharing.eventlink.EventShareLink
import java.awt.Desktop
import java.awt.EventQueue
import java.awt.Frame
import java.awt.Window
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import kotlin.concurrent.thread

/**
 * Receives invite links on the desktop and hands their fragment to the calendar.
 *
 * On Windows only one copy of the app runs: a later copy forwards its link to
 * the running one over a loopback socket.
 */
object DesktopLinks {

    /** The URI scheme invite links are opened with. */
    const val SCHEME = "calendite"

    /** The invite, held until the calendar is on screen to receive it. */
    private var pending: String? by mutableStateOf(null)

    /**
     * Pull the link fragment out of whatever shape it arrived in.
     *
     * Anything before the `#` and from the first `?` on is dropped; the result
     * is returned only if it parses as an invite.
     */
    fun fragmentFrom(text: String): String? {
        val trimmed = text.trim()
        // When there is no '#', the whole trimmed text is kept; "calendite:x#abc?ref=1" gives
        // "abc".
        val fragment = trimmed.substringAfter('#', trimmed).substringBefore('?').trim()
        return fragment.takeIf { EventShareLink.parse(it) != null }
    }

    /** A link arrived. */
    fun receive(link: String) {
        val fragment = fragmentFrom(link)
        if (fragment == null) {
            SharingLog.w("A link opened the app with no invite in it")
            return
        }
        // The calendar may not exist yet when a link starts the app, so the
        // fragment waits here until it does rather than being lost.
        EventQueue.invokeLater {
            val calendar = DesktopMenuActions.calendar
            if (calendar != null) {
                calendar.openReceivedInvite(fragment)
            } else {
                pending = fragment
            }
            bringToFront()
        }
    }

    /** The calendar exists now; deliver whatever arrived before it did. */
    fun calendarOpened(calendar: CalendarState) {
        val fragment = pending ?: return
        // Cleared before delivery so the invite is handed over once.
        pending = null
        calendar.openReceivedInvite(fragment)
    }

    /**
     * Installs the platform opener hooks and makes sure a link can reach an
     * app that is already running.
     *
     * @return false if this process should have handed the link to an existing
     * copy and exited instead of starting a second instance.
     */
    fun install(args: Array<String>): Boolean {
        val launchLink = args.firstOrNull { it.startsWith("$SCHEME:") }

        // On Windows, forward the link to a running copy instead of starting
        // a second one.
        if (DesktopSystem.isWindows && !becomeTheOnlyCopy(launchLink)) return false

        if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.APP_OPEN_URI)) {
            Desktop.getDesktop().setOpenURIHandler { event -> receive(event.uri.toString()) }
        }

        // A link passed on the command line.
        if (launchLink != null) receive(launchLink)
        return true
    }

    /**
     * The first copy listens. A later copy hands its link to the listener and
     * returns false instead of starting.
     */
    private fun becomeTheOnlyCopy(link: String?): Boolean {
        // A missing or unreadable port file, a refused connection or a two-second timeout all fall
        // through to listening as the first copy.
        runCatching {
            val port = portFile.readText().trim().toInt()
            Socket(InetAddress.getLoopbackAddress(), port).use {
                it.soTimeout = 2_000
                // With no link a bare newline is still sent, so the listener still answers and
                // raises its window.
                it.getOutputStream().write(((link ?: "") + "\n").toByteArray())
                it.getOutputStream().flush()
                // Only an answer from a listener counts; a stale port file may
                // point at nothing.
                if (it.getInputStream().bufferedReader().readLine() == HELLO) return false
            }
        }
        listen()
        return true
    }

    private const val HELLO = "calendite"
    private val portFile get() = File(DesktopSystem.dataDirectory, "link-port")

    private fun listen() {
        // Port 0 takes any free port, which is why it is written to the port file; binding to
        // loopback keeps other hosts out.
        val server = runCatching { ServerSocket(0, 8, InetAddress.getLoopbackAddress()) }
            .getOrNull() ?: return
        runCatching {
            portFile.parentFile?.mkdirs()
            portFile.writeText(server.localPort.toString())
        }
        thread(name = "calendite-links", isDaemon = true) {
            while (true) {
                // Once accept fails the thread ends; later copies then get no answer and start on
                // their own.
                val client = runCatching { server.accept() }.getOrNull() ?: return@thread
                runCatching {
                    client.use {
                        val line = it.getInputStream().bufferedReader().readLine().orEmpty()
                        // The reply goes out before the link is handled, so the sending copy can
                        // exit as soon as it reads it.
                        it.getOutputStream().write("$HELLO\n".toByteArray())
                        it.getOutputStream().flush()
                        // A blank line means the later copy started without a link, so only the
                        // window is raised.
                        if (line.isBlank()) EventQueue.invokeLater { bringToFront() } else receive(line)
                    }
                }
            }
        }
    }

    /** Restores and raises the first visible frame. */
    private fun bringToFront() {
        val frame = Window.getWindows().filterIsInstance<Frame>()
            .firstOrNull { it.isVisible } ?: return
        if (frame.extendedState and Frame.ICONIFIED != 0) {
            // Only the iconified bit is cleared, so a maximized frame comes back maximized.
            frame.extendedState = frame.extendedState and Frame.ICONIFIED.inv()
        }
        frame.toFront()
        frame.requestFocus()
    }
}
