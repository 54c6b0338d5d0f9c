package com.ralrazo.linked

import com.ralrazo.data.CalendarData
import com.ralrazo.data.CalendarEdit
import com.ralrazo.sharing.crypto.CryptoProvider
import com.ralrazo.sharing.sync.DeviceInfo
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/** What goes on the sync lanes, sealed with the session's calendar key. */
@Serializable
sealed interface SyncMessage {
    /** The phone's whole calendar and its notes by event id. */
    @Serializable
    data class Snapshot(val calendar: CalendarData, val notes: Map<String, String> = emptyMap()) : SyncMessage

    /** The phone ends the session: the computer locks. */
    @Serializable
    data object StopSharing : SyncMessage

    /** The phone forgets this computer: the vault goes. */
    @Serializable
    data object Forget : SyncMessage

    /** The computer says who it is. */
    @Serializable
    data class Hello(val info: DeviceInfo) : SyncMessage

    /** Edits made on the computer. */
    @Serializable
    data class Edits(val edits: List<CalendarEdit>) : SyncMessage

    /** Notes edited on the computer, by event id. */
    @Serializable
    data class Notes(val notes: Map<String, String>) : SyncMessage

    companion object {
        private val json = Json { ignoreUnknownKeys = true }

        /** [message] sealed with [key], as it goes on a lane. */
        fun seal(provider: CryptoProvider, key: ByteArray, message: SyncMessage): ByteArray =
            provider.seal(key, json.encodeToString(serializer(), message).encodeToByteArray())

        /** The message in [bytes], or null when [key] does not open them or they are not one. */
        fun open(provider: CryptoProvider, key: ByteArray, bytes: ByteArray): SyncMessage? =
            provider.open(key, bytes)?.let { runCatching { json.decodeFromString(serializer(), it.decodeToString()) }.getOrNull() }
    }
}
