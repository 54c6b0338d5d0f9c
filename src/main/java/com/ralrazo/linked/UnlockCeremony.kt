package com.ralrazo.linked

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.ralrazo.sharing.crypto.CryptoProvider
import com.ralrazo.sharing.relay.RelayClient
import com.ralrazo.sharing.relay.sharingHttpClient
import com.ralrazo.ui.screens.weblink.LinkUiState
import dev.diagnostics.Diagnostics
import dev.diagnostics.LogEvent
import dev.diagnostics.LogLevel
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

/**
 * Unlocks the vault with the phone: posts a fresh X25519 public key on the vault's unlock lane and
 * waits for the phone's reply, which carries the unlock key sealed with the agreed key.
 */
class UnlockCeremony(
    private val scope: CoroutineScope,
    private val vault: ClientVault,
    private val provider: CryptoProvider,
    private val relayUrl: () -> String,
) {
    var state: LinkUiState by mutableStateOf(LinkUiState.Offer)
        private set

    private val answers = Channel<Boolean>(Channel.CONFLATED)
    private val http = sharingHttpClient()

    /** Waits for Unlock (or Try Again) and tries, until the vault is open. */
    suspend fun run() {
        while (state != LinkUiState.Unlocked) {
            while (!answers.receive()) continue
            // A second click on Unlock is not the answer to what comes next.
            answers.tryReceive()
            state = try {
                unlockOnce()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Diagnostics.log(LogEvent(LogLevel.WARNING, "Unlock", "Unlock failed: $e"))
                LinkUiState.Failed(e.message ?: "The relay could not be reached")
            }
        }
    }

    fun start() {
        scope.launch { run() }
    }

    /** Yes is Unlock on the offer and Try Again after a failure. */
    fun answer(yes: Boolean) {
        answers.trySend(yes)
    }

    private suspend fun unlockOnce(): LinkUiState {
        val lane = vault.unlockLane ?: return LinkUiState.Failed("There is no vault on this computer")
        val pair = provider.keyPair()
        val publicKey = pair.public.encoded
        val relay = RelayClient(http, relayUrl())
        val request = json.encodeToString(UnlockMessage.serializer(), UnlockMessage.Request(publicKey))
        val sent = withContext(Dispatchers.IO) { relay.post(lane, request.encodeToByteArray()) }
        state = LinkUiState.WaitingForPhone(sixDigits(provider, publicKey))
        // Only replies after this request can answer it.
        val reply = relay.await(lane, sent) { bytes ->
            runCatching { json.decodeFromString(UnlockMessage.serializer(), bytes.decodeToString()) }.getOrNull()
                as? UnlockMessage.Reply
        }
        val key = provider.open(provider.agree(pair.private, reply.publicKey), reply.sealedKey)
        if (key == null || !withContext(Dispatchers.IO) { vault.unlock(key) }) {
            return LinkUiState.Failed("The phone's answer does not open the vault on this computer")
        }
        ClientTimeline.mark("Unlocked")
        return LinkUiState.Unlocked
    }

    private companion object {
        val json = Json { ignoreUnknownKeys = true }
    }
}
