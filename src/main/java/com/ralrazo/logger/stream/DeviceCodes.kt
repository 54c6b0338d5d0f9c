package com.ralrazo.logger.stream

import kotlin.random.Random

/** Short codes that tell one device's log stream from another's. */
object DeviceCodes {
    // No 0/O, 1/I/L, U or V, so a code read aloud or off a screen is not misread.
    private const val ALPHABET = "23456789ABCDEFGHJKMNPQRSTWXYZ"

    /** Four random characters of [ALPHABET]. */
    fun random(): String = String(CharArray(4) { ALPHABET[Random.nextInt(ALPHABET.length)] })
}
