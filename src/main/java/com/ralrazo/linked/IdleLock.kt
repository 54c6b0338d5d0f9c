package com.ralrazo.linked

import kotlin.time.Duration
import kotlin.time.TimeSource
import kotlinx.coroutines.delay

/** Tracks the user's last input, so the calendar can lock after a spell without any. */
object IdleLock {
    @Volatile
    private var lastActivity = TimeSource.Monotonic.markNow()

    /** Called on every mouse and key event; kept cheap for that reason. */
    fun noteActivity() {
        lastActivity = TimeSource.Monotonic.markNow()
    }

    /** Returns once there has been no activity for [after]. */
    suspend fun awaitIdle(after: Duration) {
        while (true) {
            val left = after - lastActivity.elapsedNow()
            if (left <= Duration.ZERO) return
            // Activity during the wait pushes the end out, so the loop checks again.
            delay(left)
        }
    }
}
