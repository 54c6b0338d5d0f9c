package com.ralrazo.linked

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.ralrazo.sharing.crypto.CryptoProvider
import com.ralrazo.sharing.relay.RelayClient
import com.ralrazo.sharing.relay.SyncServerChoice
import com.ralrazo.sharing.relay.sharingHttpClient
import com.ralrazo.ui.screens.weblink.LinkUiState
import dev.diagnostics.Diagnostics
import dev.diagnostics.LogEvent
import dev.diagnostics.LogLevel
import kotlin.coroutines.cancellation.CancellationException
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

/**
 * Links this computer to the phone: shows a code, waits on the code's lane for the phone's sealed
 * offer, shows the six digits of the offer and, on Yes, takes the session.
 */
class LinkCeremony(
    private val scope: CoroutineScope,
    private val store: SessionStore,
    private val vault: ClientVault,
    private val provider: CryptoProvider,
    private val installId: String,
    private val relayUrl: () -> String = SyncServerChoice::defaultRelayUrl,
) {
    var state: LinkUiState by mutableStateOf(LinkUiState.Preparing)
        private set

    /** Whether the session is kept in the sealed vault, or lives in memory only. */
    var keepLinked by mutableStateOf(true)

    private var code: String? = null
    private val answers = Channel<Boolean>(Channel.CONFLATED)
    private val http = sharingHttpClient()

    /** Makes the link code now if there is none, so the screen shows it at once. */
    fun warmUpLink() {
        currentCode()
    }

    /** Runs until this computer is linked; cancel it to stop waiting. */
    suspend fun run() {
        while (true) {
            try {
                if (linkOnce()) return
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Diagnostics.log(LogEvent(LogLevel.WARNING, "Link", "Link failed: $e"))
                // Only Yes (Try Again) goes on from a failure.
                while (!ask(LinkUiState.Failed(e.message ?: "The relay could not be reached"))) continue
            }
        }
    }

    fun start() {
        scope.launch { run() }
    }

    /** The user's Yes or No to the six digits (Yes also retries after a failure). */
    fun answer(yes: Boolean) {
        answers.trySend(yes)
    }

    fun onSafetyNumberChecked(checked: Boolean) = answer(checked)

    /** One code: true once linked, false after No (the next round makes a new code). */
    private suspend fun linkOnce(): Boolean {
        val code = currentCode()
        state = LinkUiState.ShowingCode(code)
        val key = LinkCodes.key(provider, code)
        val (sealed, offer) = RelayClient(http, relayUrl()).await(LinkCodes.lane(provider, code), 0) { bytes ->
            // Anything not sealed under this code's key, or already claimed by a device, is not the offer.
            val opened = provider.open(key, bytes) ?: return@await null
            runCatching { json.decodeFromString(LinkedSession.serializer(), opened.decodeToString()) }.getOrNull()
                ?.takeIf { it.deviceId == null }?.let { bytes to it }
        }
        if (!ask(LinkUiState.ConfirmNumber(sixDigits(provider, sealed)))) {
            synchronized(this) { this.code = null }
            return false
        }
        val session = offer.forDevice(installId)
        if (keepLinked) withContext(Dispatchers.IO) { vault.create(session) } else store.session = session
        ClientTimeline.mark("Linked")
        state = LinkUiState.Linked
        return true
    }

    private fun currentCode(): String = synchronized(this) {
        code ?: LinkCodes.newCode(provider).also {
            code = it
            state = LinkUiState.ShowingCode(it)
        }
    }

    /** Shows [question] and waits for its answer; a click made before it showed is dropped. */
    private suspend fun ask(question: LinkUiState): Boolean {
        answers.tryReceive()
        state = question
        return answers.receive()
    }

    private companion object {
        val json = Json { ignoreUnknownKeys = true }
    }
}

/** Reads [lane] after [after] about every second until [accept] takes a message; the reads block, so on IO. */
internal suspend fun <T : Any> RelayClient.await(lane: String, after: Long, accept: (ByteArray) -> T?): T {
    var cursor = after
    while (true) {
        for ((seq, bytes) in withContext(Dispatchers.IO) { read(lane, cursor) }) {
            cursor = seq
            accept(bytes)?.let { return it }
        }
        delay(1.seconds)
    }
}
