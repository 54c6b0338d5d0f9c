/*
 * Lists the devices alerts can go to: the phone always, and this computer only when a device id
 * can be read.
 */
package com.ralrazo.desktop

import com.ralrazo.alertaction.AlertDevice
import com.ralrazo.alertaction.AlertDeviceSource

/** The phone, plus this device when it has an id. */
object DesktopAlertDevices : AlertDeviceSource {
    override suspend fun devices(): List<AlertDevice> {
        val phone = AlertDevice(
            "phone",
            "Phone",
            "Your phone",
            true,
        )
        // Without a device id this computer cannot be addressed, so only the phone is offered.
        val mine = thisDeviceId() ?: return listOf(phone)
        val detail = if (DesktopSystem.isMac) "This Mac · rings with the app closed"
        else "This PC"
        return listOf(
            phone,
            AlertDevice(
                mine,
                DesktopSystem.computerName,
                detail,
                false,
            ),
        )
    }
}
