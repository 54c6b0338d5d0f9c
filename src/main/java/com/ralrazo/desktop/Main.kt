package com.ralrazo.desktop

import com.ralrazo.ui.screens.weblink.LinkWording
import stubs.alerts.ConsoleAlertDelivery

/** The plain distribution: nothing beyond the required members, alerts through the notification-centre stand-in. */
object PlainDesktop : DesktopPlatform {
    override val appName = "Calendite"
    override val linkWording = LinkWording("This Computer", "this computer")
    override val preferencesKey = "desktop"
    override val alerts: AlertDelivery = ConsoleAlertDelivery()
}

/** Starts the desktop client; an invite link may be given as an argument. */
fun main(args: Array<String>) = runDesktopClient(PlainDesktop, args)
