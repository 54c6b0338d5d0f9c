/*
 * Runs LinkCeremony and UnlockCeremony against a local RelayServer, with this test playing the
 * phone through a RelayClient on the same relay. The desktop side is driven by start and answer,
 * and until polls the ceremony's state every 20 ms for up to 10 seconds. After each test the scope
 * is cancelled, the relay is stopped and the temp directory is deleted.
 */
package com.ralrazo.linked

import com.ralrazo.sharing.crypto.CryptoProvider
import com.ralrazo.sharing.relay.RelayClient
import com.ralrazo.sharing.relay.sharingHttpClient
import com.ralrazo.ui.screens.weblink.LinkUiState
import java.io.File
import kotlin.io.path.createTempDirectory
import kotlin.test.*
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.Json
import stubs.relay.RelayServer

/** The link and unlock ceremonies against the relay stand-in, with the phone's side done here. */
class CeremonyTest {
    private val provider = CryptoProvider()
    /**
     * Port 0 lets the server take a free port, which is read back as relay.port.
     */
    private val relay = RelayServer(0).start()
    private val url = "http://127.0.0.1:${relay.port}"
    private val phone = RelayClient(sharingHttpClient(), url)
    private val scope = CoroutineScope(Dispatchers.Default)
    private val dir = createTempDirectory().toFile()
    private val store = SessionStore()
    /**
     * The vault shares store, so an unlocked vault shows up as store.session.
     */
    private val vault = ClientVault(File(dir, "vault.json"), store, provider)
    private val json = Json { ignoreUnknownKeys = true }

    @AfterTest
    fun stop() {
        scope.cancel()
        relay.stop()
        dir.deleteRecursively()
    }

    @Test
    fun linksOnMatchingDigitsAfterNoAndAnOfferUnderAWrongCode() {
        val ceremony = LinkCeremony(scope, store, vault, provider, "desk-1") { url }
        ceremony.start()
        val first = until { (ceremony.state as? LinkUiState.ShowingCode)?.code }
        // Sealed under another code, this offer comes first on the lane and must be passed over.
        phoneLink(first, phoneSession(), keyCode = "WRONGCODE2")
        // The number to confirm must equal the six digits the phone derives from its correctly
        // sealed offer, not from the wrong-code one.
        assertEquals(phoneLink(first, phoneSession()), until { (ceremony.state as? LinkUiState.ConfirmNumber)?.number })
        ceremony.answer(false)
        // Declining leads to a new code; waiting for one unlike first skips the old code that may
        // still be shown.
        val second = until { (ceremony.state as? LinkUiState.ShowingCode)?.code?.takeIf { it != first } }
        val session = phoneSession()
        assertEquals(phoneLink(second, session), until { (ceremony.state as? LinkUiState.ConfirmNumber)?.number })
        ceremony.answer(true)
        until { ceremony.state.takeIf { it == LinkUiState.Linked } }
        assertEquals("desk-1", store.session?.deviceId)
        assertContentEquals(session.calendarKey, store.session?.calendarKey)
        vault.lock()
        // Linking created the vault, so after locking, the phone's unlock key opens it.
        assertTrue(vault.unlock(session.unlockKey))
    }

    @Test
    fun keepLinkedOffKeepsTheSessionInMemoryOnly() {
        val ceremony = LinkCeremony(scope, store, vault, provider, "desk-1") { url }
        // With keepLinked off, the session reaches store but no vault file is written.
        ceremony.keepLinked = false
        ceremony.start()
        phoneLink(until { (ceremony.state as? LinkUiState.ShowingCode)?.code }, phoneSession())
        until { ceremony.state as? LinkUiState.ConfirmNumber }
        ceremony.answer(true)
        until { ceremony.state.takeIf { it == LinkUiState.Linked } }
        assertEquals("desk-1", store.session?.deviceId)
        assertFalse(vault.exists)
    }

    @Test
    fun unlockFailsOnAWrongKeyAndOpensOnTryAgain() {
        val session = phoneSession().forDevice("desk-1")
        vault.create(session)
        vault.lock()
        val ceremony = UnlockCeremony(scope, vault, provider) { url }
        ceremony.start()
        ceremony.answer(true)
        // A random key in place of the unlock key must end in Failed and leave no session.
        approve(session.unlockLane, provider.random(32), until { (ceremony.state as? LinkUiState.WaitingForPhone)?.number })
        until { ceremony.state as? LinkUiState.Failed }
        assertNull(store.session)
        ceremony.answer(true)
        approve(session.unlockLane, session.unlockKey, until { (ceremony.state as? LinkUiState.WaitingForPhone)?.number })
        until { ceremony.state.takeIf { it == LinkUiState.Unlocked } }
        assertEquals("desk-1", store.session?.deviceId)
    }

    /**
     * There is no device id yet. Then come a name, a 32-byte calendar key, two lane ids, an unlock
     * key and an unlock lane, each lane id being hex of 16 random bytes.
     */
    private fun phoneSession() = LinkedSession(
        null, "Test phone", provider.random(32), LinkCodes.hex(provider.random(16)),
        LinkCodes.hex(provider.random(16)), provider.random(32), LinkCodes.hex(provider.random(16)),
    )

    /** The phone's `link <code>`: posts [session] sealed under [keyCode]'s key; its six digits. */
    private fun phoneLink(code: String, session: LinkedSession, keyCode: String = code): String {
        // The JSON bytes are sealed with the key from keyCode but posted to the lane from code. A
        // different keyCode therefore puts an offer on the right lane under the wrong key.
        val bytes = json.encodeToString(LinkedSession.serializer(), session).encodeToByteArray()
        val sealed = provider.seal(LinkCodes.key(provider, keyCode), bytes)
        phone.post(LinkCodes.lane(provider, code), sealed)
        return sixDigits(provider, sealed)
    }

    /** The phone's `approve`: answers the newest request with [unlockKey], after checking the digits [shown]. */
    private fun approve(lane: String, unlockKey: ByteArray, shown: String) {
        // Reads the whole lane from 0 and keeps the last Request, ignoring any replies already
        // there.
        val request = phone.read(lane, 0).map { json.decodeFromString(UnlockMessage.serializer(), it.second.decodeToString()) }
            .filterIsInstance<UnlockMessage.Request>().last()
        assertEquals(sixDigits(provider, request.publicKey), shown)
        val pair = provider.keyPair()
        // The reply seals the unlock key under a key agreed from a fresh pair and the request's
        // public key, and it carries the fresh public key.
        val reply = UnlockMessage.Reply(pair.public.encoded, provider.seal(provider.agree(pair.private, request.publicKey), unlockKey))
        phone.post(lane, json.encodeToString(UnlockMessage.serializer(), reply).encodeToByteArray())
    }

    /**
     * A null from get means not yet; a timeout fails the test.
     */
    private fun <T : Any> until(get: () -> T?): T = runBlocking {
        withTimeout(10.seconds) {
            var value = get()
            while (value == null) {
                delay(20)
                value = get()
            }
            value
        }
    }
}
