package com.ralrazo.sharing.eventlink

import com.ralrazo.models.EventSeries
import java.util.Base64
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/** An invite: an event shared by the member [from]. Links read `calendite://invite#<fragment>`. */
@Serializable
data class EventShareLink(val event: EventSeries, val from: String) {
    /** This invite as a link fragment: base64url of its JSON. */
    fun fragment(): String =
        Base64.getUrlEncoder().withoutPadding().encodeToString(Json.encodeToString(serializer(), this).encodeToByteArray())

    companion object {
        /** The invite in [fragment], or null when it is not one. */
        fun parse(fragment: String): EventShareLink? = runCatching {
            Json.decodeFromString(serializer(), Base64.getUrlDecoder().decode(fragment).decodeToString())
        }.getOrNull()
    }
}
