package com.ralrazo.sharing.crypto

import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.SecureRandom
import java.security.spec.X509EncodedKeySpec
import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/** Hashing, sealing and key agreement, all from the JDK. */
class CryptoProvider {
    private val secureRandom = SecureRandom()

    fun sha256(bytes: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(bytes)

    fun random(n: Int): ByteArray = ByteArray(n).also(secureRandom::nextBytes)

    /** AES-256-GCM under [key], with the random 12-byte nonce in front. */
    fun seal(key: ByteArray, bytes: ByteArray): ByteArray {
        val nonce = random(NONCE)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, nonce))
        return nonce + cipher.doFinal(bytes)
    }

    /** The bytes [seal] sealed under [key], or null when the key is wrong or the bytes were changed. */
    fun open(key: ByteArray, bytes: ByteArray): ByteArray? = runCatching {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, bytes, 0, NONCE))
        cipher.doFinal(bytes, NONCE, bytes.size - NONCE)
    }.getOrNull()

    /** A new X25519 key pair; its public key's bytes are `keyPair.public.encoded`. */
    fun keyPair(): KeyPair = KeyPairGenerator.getInstance("X25519").generateKeyPair()

    /** A 32-byte key agreed between [own] and the other side's encoded public key. */
    fun agree(own: PrivateKey, otherPublic: ByteArray): ByteArray {
        val agreement = KeyAgreement.getInstance("X25519")
        agreement.init(own)
        agreement.doPhase(KeyFactory.getInstance("X25519").generatePublic(X509EncodedKeySpec(otherPublic)), true)
        return sha256(agreement.generateSecret())
    }

    private companion object {
        const val NONCE = 12
    }
}
