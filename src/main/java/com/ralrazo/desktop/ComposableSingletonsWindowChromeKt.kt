/*
 * Holds a single reusable composable lambda used by the window chrome.
 */
package com.ralrazo.desktop

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

internal object ComposableSingletonsWindowChromeKt {
    // Reserves the space of the hidden title bar.
    internal val titleBarSpacer: @Composable () -> Unit =
        @Composable {
            // fillMaxWidth takes whatever width the parent offers, so only the height is fixed, by
            // TITLE_BAR_HEIGHT.
            Spacer(modifier = Modifier.fillMaxWidth().height(TITLE_BAR_HEIGHT))
        }
}
