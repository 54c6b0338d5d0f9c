package com.ralrazo.sharing.sync

import kotlinx.serialization.Serializable

/** What this computer tells the phone about itself in its Hello. */
@Serializable
data class DeviceInfo(
    val appName: String,
    /** Null for a developer build. */
    val appVersion: String?,
    val platform: String,
    val keysAreSealedToDisk: Boolean,
    /** Null when the app never locks itself. */
    val autoLockMinutes: Int?,
    val installId: String,
) {
    companion object {
        /** The info of the desktop app. */
        fun ofDesktopApp(
            appName: String,
            appVersion: String?,
            platformDescription: String,
            keysAreSealedToDisk: Boolean,
            autoLockMinutes: Int?,
            installId: String,
        ) = DeviceInfo(appName, appVersion, platformDescription, keysAreSealedToDisk, autoLockMinutes, installId)
    }
}
