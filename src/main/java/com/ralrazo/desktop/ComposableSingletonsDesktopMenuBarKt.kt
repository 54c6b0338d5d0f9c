/*
 * Holds one reusable composable lambda that fills a menu with the calendar items.
 */
package com.ralrazo.desktop

import androidx.compose.runtime.Composable
import androidx.compose.ui.window.MenuScope

internal object ComposableSingletonsDesktopMenuBarKt {
    internal val calendarMenu: @Composable MenuScope.() -> Unit =
        @Composable {
            CalendarItems()
        }
}
