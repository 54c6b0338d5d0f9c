package com.ralrazo.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.window.WindowDraggableArea
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.FrameWindowScope
import com.ralrazo.CalenditeTheme
import com.ralrazo.LocalCalendarColors
import com.ralrazo.ui.shell.LocalTitleBarInset

/** Height of the native macOS title bar strip when the window has no title. */
internal val TITLE_BAR_HEIGHT = 28.dp

/**
 * Renders [content] in a macOS-style window: the native title bar is hidden but
 * the traffic lights stay visible, overlapping a top-left-aligned content area.
 * Content should call [BelowTitleBar] at its top to keep interactive header
 * widgets from being hidden under the traffic lights.
 *
 * Outside macOS this is a no-op — [content] is rendered in a normal window.
 */
@Composable
internal fun FrameWindowScope.WithoutTitleBar(content: @Composable () -> Unit) {
    // This path provides neither CalenditeTheme nor LocalTitleBarInset, so BelowTitleBar here pads
    // by whatever default that local has.
    if (!DesktopSystem.isMac) {
        content()
        return
    }

    // Extend the content under the title bar; applied once per window.
    remember(window) {
        window.rootPane.putClientProperty("apple.awt.fullWindowContent", true)
        // Makes the native title bar transparent so window chrome blends with the app.
        window.rootPane.putClientProperty("apple.awt.transparentTitleBar", true)
        // No native title text is drawn — the top bar carries the app chrome instead.
        window.rootPane.putClientProperty("apple.awt.windowTitleVisible", false)
    }

    // The theme wraps the Box so that LocalCalendarColors, read just below for the background,
    // resolves to the theme's colors.
    CalenditeTheme {
        Box(
            modifier =
                Modifier
                    .fillMaxSize()
                    .background(LocalCalendarColors.current.bg),
            // Content pins to the top-left, underneath the native traffic lights.
            contentAlignment = Alignment.TopStart,
        ) {
            // Expose the inset height via local so children can pad interactive
            // controls away from the traffic lights.
            CompositionLocalProvider(LocalTitleBarInset provides TITLE_BAR_HEIGHT) {
                content()
            }
            // Empty spacer that enables window dragging across the title-bar strip.
            WindowDraggableArea {
                // Declared after the content, so this strip is drawn on top and takes pointer
                // events first across the full 28dp width. Anything in the content under it cannot
                // be clicked, which is why headers go inside BelowTitleBar.
                Box(Modifier.fillMaxWidth().height(TITLE_BAR_HEIGHT))
            }
        }
    }
}

/**
 * Box that pushes [content] below the native macOS title bar
 * (traffic lights region). Pair it with [WithoutTitleBar].
 *
 * Reads [LocalTitleBarInset].
 */
@Composable
internal fun BelowTitleBar(content: @Composable () -> Unit) {
    // Fills the parent and then insets the top, so content gets the remaining height, starting
    // 28dp down under WithoutTitleBar.
    Box(
        modifier =
            Modifier
                .fillMaxSize()
                .padding(top = LocalTitleBarInset.current),
        contentAlignment = Alignment.TopStart,
    ) {
        content()
    }
}
