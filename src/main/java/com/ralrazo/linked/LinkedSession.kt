package com.ralrazo.linked

import com.ralrazo.sharing.crypto.CryptoProvider
import kotlinx.serialization.Serializable

/**
 * What links this computer to the phone. The phone's offer carries no [deviceId]; the computer
 * sets it to its install id when the link is accepted.
 */
@Serializable
class LinkedSession(
    val deviceId: String? = null,
    val phoneName: String,
    val calendarKey: ByteArray,
    /** Phone → computer. */
    val downLane: String,
    /** Computer → phone. */
    val upLane: String,
    val unlockKey: ByteArray,
    val unlockLane: String,
) {
    /** This session as this computer's, under [deviceId]. */
    fun forDevice(deviceId: String) =
        LinkedSession(deviceId, phoneName, calendarKey, downLane, upLane, unlockKey, unlockLane)
}

/** The current session, in memory only. */
class SessionStore {
    @Volatile
    var session: LinkedSession? = null

    fun clear() {
        session = null
    }
}

/** The six digits both sides show for [bytes], so the user can see they match. */
fun sixDigits(provider: CryptoProvider, bytes: ByteArray): String {
    val hash = provider.sha256(bytes)
    val number = ((hash[0].toLong() and 0xff) shl 24) or ((hash[1].toLong() and 0xff) shl 16) or
        ((hash[2].toLong() and 0xff) shl 8) or (hash[3].toLong() and 0xff)
    return (number % 1_000_000).toString().padStart(6, '0')
}

/** The link code, and the lane and key both sides derive from it. */
object LinkCodes {
    /** Letters and digits that cannot be mistaken for each other. */
    const val ALPHABET = "23456789ABCDEFGHJKMNPQRSTWXYZ"

    fun newCode(provider: CryptoProvider): String =
        provider.random(10).joinToString("") { ALPHABET[(it.toInt() and 0xff) % ALPHABET.length].toString() }

    fun lane(provider: CryptoProvider, code: String): String = hex(provider.sha256("link:$code".encodeToByteArray()))

    fun key(provider: CryptoProvider, code: String): ByteArray = provider.sha256("key:$code".encodeToByteArray())

    fun hex(bytes: ByteArray): String = bytes.joinToString("") { "%02x".format(it) }
}
