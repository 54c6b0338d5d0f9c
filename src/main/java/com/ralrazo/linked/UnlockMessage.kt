package com.ralrazo.linked

import kotlinx.serialization.Serializable

/**
 * What goes on the unlock lane, as JSON: the computer's request with its X25519 public key, and
 * the phone's reply with its own public key and the unlock key sealed with the agreed key.
 */
@Serializable
sealed interface UnlockMessage {
    @Serializable
    class Request(val publicKey: ByteArray) : UnlockMessage

    @Serializable
    class Reply(val publicKey: ByteArray, val sealedKey: ByteArray) : UnlockMessage
}
