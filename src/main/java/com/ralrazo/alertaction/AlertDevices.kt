package com.ralrazo.alertaction

import androidx.compose.runtime.staticCompositionLocalOf

/** A device an alert can go to. */
data class AlertDevice(val id: String, val name: String, val detail: String, val isPhone: Boolean)

/** Lists the devices alerts can go to. */
interface AlertDeviceSource {
    suspend fun devices(): List<AlertDevice>
}

/** The devices the event editor offers for an alert; null offers none. */
val LocalAlertDevices = staticCompositionLocalOf<AlertDeviceSource?> { null }
