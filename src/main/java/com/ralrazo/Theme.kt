package com.ralrazo

import androidx.compose.material.MaterialTheme
import androidx.compose.material.lightColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

/** The few colours the calendar draws with beyond Material's own. */
data class CalendarColors(
    val bg: Color = Color(0xFFF7F7F9),
    /** Days outside the shown month, secondary text. */
    val muted: Color = Color(0xFF8A8A90),
    /** The selected day. */
    val selected: Color = Color(0xFFDCE6F8),
    /** An event's chip. */
    val event: Color = Color(0xFFE8EEF9),
    val error: Color = Color(0xFFB00020),
)

/** The calendar's colours; the theme provides them. */
val LocalCalendarColors = staticCompositionLocalOf { CalendarColors() }

/** Material with the calendar's colours. */
@Composable
fun CalenditeTheme(content: @Composable () -> Unit) {
    MaterialTheme(colors = lightColors(primary = Color(0xFF2F5DA8), secondary = Color(0xFF2F5DA8))) {
        CompositionLocalProvider(LocalCalendarColors provides CalendarColors(), content = content)
    }
}
