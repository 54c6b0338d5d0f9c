package com.ralrazo.ui.shell

import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.time.Instant
import kotlinx.coroutines.flow.StateFlow

/** Syncs with the phone now; null where there is nothing to sync. */
val LocalSyncNow = staticCompositionLocalOf<(suspend () -> Unit)?> { null }

/** When a calendar last arrived from the phone. */
val LocalCalendarArrival = staticCompositionLocalOf<StateFlow<Instant?>?> { null }

/** How far content must keep below a hidden title bar. */
val LocalTitleBarInset = staticCompositionLocalOf<Dp> { 0.dp }
