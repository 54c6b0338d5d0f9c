package com.ralrazo.desktop

import androidx.compose.runtime.Composable
import androidx.compose.ui.window.MenuScope
import com.ralrazo.CalendarState
import com.ralrazo.Tab
import com.ralrazo.about.CalenditeLinks
import com.ralrazo.update.rememberAppUpdater
import java.awt.Desktop
import java.net.URI

/** The menu's Help items: documentation, feedback, a manual update check and, off macOS, an About entry. */
@Composable
internal fun MenuScope.HelpItems(calendar: CalendarState?) {
  val updater = rememberAppUpdater()

  // The feedback mail carries the app version, platform and model bundle version.
  Item(text = "Calendite Help") { open("https://docs.example/docs/index.html") }
  Item(text = "Send Feedback") {
    open(CalenditeLinks.feedbackMailto(updater.current, updater.platformName, updater.modelBundleVersion))
  }
  Separator()

  // Disabled while there is no calendar to navigate.
  Item(text = "Check for Updates…", enabled = calendar != null) {
    // Matches the enabled flag, so a click with no calendar does nothing.
    calendar?.navigateTo(Tab.AppUpdate)
  }

  // Not shown on macOS.
  if (!DesktopSystem.isMac) {
    Separator()
    Item(text = "About Calendite", enabled = calendar != null) {
      calendar?.navigateTo(Tab.About)
    }
  }
}

/** Opens [link] through the OS: `mailto:` URIs in the mail client, anything else in the browser. Failures are ignored. */
private fun open(link: String) {
  // Each step can throw: getDesktop where the platform lacks desktop support, the URI constructor
  // on a malformed string, mail or browse when no handler exists. A failing click then does
  // nothing.
  runCatching {
    val desktop = Desktop.getDesktop()
    val uri = URI(link)
    // The scheme is compared case-sensitively, so an upper-case "MAILTO:" link goes to browse.
    if (uri.scheme == "mailto") desktop.mail(uri) else desktop.browse(uri)
  }
}
