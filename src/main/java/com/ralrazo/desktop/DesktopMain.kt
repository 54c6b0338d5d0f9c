package com.ralrazo.desktop

import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.window.application
import com.ralrazo.installAppHooks
import com.ralrazo.linked.ClientTimeline
import com.ralrazo.linked.IdleLock
import java.awt.AWTEvent
import java.awt.Toolkit
import org.jetbrains.skia.Image

/** Starts the desktop client on [platform]; [args] go to the link handoff first. */
fun runDesktopClient(platform: DesktopPlatform, args: Array<String> = emptyArray()) {
    // Set before anything else, so the window below reads the same platform that was passed in.
    Desktop.platform = platform
    // A launch the link handoff declines goes no further.
    if (!DesktopLinks.install(args)) return

    installAppHooks()
    DesktopDiagnostics.install()
    // Runs after diagnostics are installed, because streaming serves records from
    // DesktopDiagnostics.
    DesktopLogStreaming.applyPersistedState()

    // Marked only after the link handoff has accepted the launch, so a declined launch logs no
    // open.
    ClientTimeline.mark("App opened")

    DesktopPermissions.installAlertAccess()

    platform.onLaunch()

    // Mouse, mouse motion, key and wheel input all count as activity for the idle lock.
    Toolkit.getDefaultToolkit().addAWTEventListener(
        { IdleLock.noteActivity() },
        AWTEvent.MOUSE_EVENT_MASK or AWTEvent.MOUSE_MOTION_EVENT_MASK or AWTEvent.KEY_EVENT_MASK or AWTEvent.MOUSE_WHEEL_EVENT_MASK,
    )

    // The window with its menu bar, logs window and title-bar chrome.
    application(content = ComposableSingletonsDesktopMainKt.desktopApp)
}

/** The app icon from the `/calendite-icon.png` resource, or null when it can't be loaded. */
internal fun appIcon(): BitmapPainter? = runCatching {
    // A missing resource makes checkNotNull throw, and bad image data fails to decode. Both give
    // null, so the window opens without an icon instead of failing.
    val bytes = checkNotNull(DesktopMenuActions::class.java.getResourceAsStream("/calendite-icon.png")).use { it.readBytes() }
    BitmapPainter(Image.makeFromEncoded(bytes).toComposeImageBitmap())
}.getOrNull()
